/*
 * Groups many String values and one int in private fields, each exposed through a matching get/set
 * pair that stores and returns the value as given. No method reads any field but its own, so the
 * accessors share no state and need no call order. An unset String reads null and gift_point reads
 * 0. Instances are mutable and unsynchronized, so sharing one across threads needs outside
 * coordination.
 */
package kr.solderia.app.obj;

public class Talk2Item {

    /**
     * The accessor names drop the underscores, so code that reads fields by reflection finds
     * user_auth while code that reads getters finds userAuth; the two do not match by name.
     */
    private String user_auth;
    public String getUserAuth() {
        return user_auth;
    }
    public void setUserAuth(String s) {
        user_auth = s;
    }

    /**
     * Stored as a String. The value is kept exactly as passed, and any numeric use needs parsing,
     * which fails on null or non-numeric text.
     */
    private String talk_coin;
    public String getTalkCoin() {
        return talk_coin;
    }
    public void setTalkCoin(String s) {
        talk_coin = s;
    }

    private String user_asset;
    public String getUserAsset() {
        return user_asset;
    }
    public void setUserAsset(String s) {
        user_asset = s;
    }

    private String user_mind;
    public String getUserMind() {
        return user_mind;
    }
    public void setUserMind(String s) {
        user_mind = s;
    }

    private String ad_img;
    public String getAdImg() {
        return ad_img;
    }
    public void setAdImg(String s) {
        ad_img = s;
    }

    private String ad_title;
    public String getAdTitle() {
        return ad_title;
    }
    public void setAdTitle(String s) {
        ad_title = s;
    }

    private String ad_memo;
    public String getAdMemo() {
        return ad_memo;
    }
    public void setAdMemo(String s) {
        ad_memo = s;
    }

    /**
     * Stored without any check that the text is a well-formed URL, so code that opens it must
     * handle a malformed or null value itself.
     */
    private String ad_url;
    public String getAdUrl() {
        return ad_url;
    }
    public void setAdUrl(String s) {
        ad_url = s;
    }

    /**
     * Kept as text, like user_admin below, so checks on it compare Strings with equals. The null
     * check must come first, or equals must be called on the literal.
     */
    private String user_grade;
    public String getUserGrade() {
        return user_grade;
    }
    public void setUserGrade(String s) {
        user_grade = s;
    }

    private String user_admin;
    public String getUserAdmin() {
        return user_admin;
    }
    public void setUserAdmin(String s) {
        user_admin = s;
    }

    private String talk_sno;
    public String getTalkSno() {
        return talk_sno;
    }
    public void setTalkSno(String s) {
        talk_sno = s;
    }

    private String user_age;
    public String getUserAge() {
        return user_age;
    }
    public void setUserAge(String s) {
        user_age = s;
    }

    private String user_sex;
    public String getUserSex() {
        return user_sex;
    }
    public void setUserSex(String s) {
        user_sex = s;
    }

    private String user_name;
    public String getUserName() {
        return user_name;
    }
    public void setUserName(String s) {
        user_name = s;
    }

    private String user_sno;
    public String getUserSno() {
        return user_sno;
    }
    public void setUserSno(String s) {
        user_sno = s;
    }

    private String talk_memo;
    public String getTalkMemo() {
        return talk_memo;
    }
    public void setTalkMemo(String s) {
        talk_memo = s;
    }

    /**
     * The five image fields and five thum fields are separate members, not arrays. Nothing keeps
     * them in step: setting talk_image3 leaves talk_thum3 as it was, and looping over them means
     * calling each numbered accessor by name.
     */
    private String talk_image;
    public String getTalkImage() {
        return talk_image;
    }
    public void setTalkImage(String s) {
        talk_image = s;
    }

    private String talk_image2;
    public String getTalkImage2() {
        return talk_image2;
    }
    public void setTalkImage2(String s) {
        talk_image2 = s;
    }

    private String talk_image3;
    public String getTalkImage3() {
        return talk_image3;
    }
    public void setTalkImage3(String s) {
        talk_image3 = s;
    }

    private String talk_image4;
    public String getTalkImage4() {
        return talk_image4;
    }
    public void setTalkImage4(String s) {
        talk_image4 = s;
    }

    private String talk_image5;
    public String getTalkImage5() {
        return talk_image5;
    }
    public void setTalkImage5(String s) {
        talk_image5 = s;
    }

    private String talk_thum;
    public String getTalkThum() {
        return talk_thum;
    }
    public void setTalkThum(String s) {
        talk_thum = s;
    }

    private String talk_thum2;
    public String getTalkThum2() {
        return talk_thum2;
    }
    public void setTalkThum2(String s) {
        talk_thum2 = s;
    }

    private String talk_thum3;
    public String getTalkThum3() {
        return talk_thum3;
    }
    public void setTalkThum3(String s) {
        talk_thum3 = s;
    }

    private String talk_thum4;
    public String getTalkThum4() {
        return talk_thum4;
    }
    public void setTalkThum4(String s) {
        talk_thum4 = s;
    }

    private String talk_thum5;
    public String getTalkThum5() {
        return talk_thum5;
    }
    public void setTalkThum5(String s) {
        talk_thum5 = s;
    }


    private String user_image;
    public String getUserImage() {
        return user_image;
    }
    public void setUserImage(String s) {
        user_image = s;
    }

    private String user_thum;
    public String getUserThum() {
        return user_thum;
    }
    public void setUserThum(String s) {
        user_thum = s;
    }

    /**
     * Held as text, so comparing two of these, or this with user_udate, by compareTo orders them
     * only by characters. That matches time order only when both values share one fixed-width
     * format.
     */
    private String talk_udate;
    public String getTalkUdate() {
        return talk_udate;
    }
    public void setTalkUdate(String s) {
        talk_udate = s;
    }

    /**
     * Both talk_distance and user_distance are Strings, so a nearest-first sort on them with
     * compareTo is lexical, putting "12" before "3". Parse them to numbers before comparing.
     */
    private String talk_distance;
    public String getTalkDistance() {
        return talk_distance;
    }
    public void setTalkDistance(String s) {
        talk_distance = s;
    }

    private String user_distance;
    public String getUserDistance() {
        return user_distance;
    }
    public void setUserDistance(String s) {
        user_distance = s;
    }







    private String user_udate;
    public String getUserUdate() {
        return user_udate;
    }
    public void setUserUdate(String s) {
        user_udate = s;
    }

    private String user_subject;
    public String getUserSubject() {
        return user_subject;
    }
    public void setUserSubject(String s) {
        user_subject = s;
    }

    /**
     * Unlike talk_coin, this is a primitive int: it cannot be null, reads 0 when never set, and
     * adding to it past 2147483647 wraps to a negative number.
     */
    private int gift_point;
    public int getGiftPoint() {
        return gift_point;
    }
    public void setGiftPoint(int i) {
        gift_point = i;
    }
}
