/*
 * Carries a set of values in private fields, each read and written only through its own get/set
 * pair, with nothing checked, converted or computed in between. A caller fills an instance through
 * the setters and reads it back through the getters. An unset String reads null and an unset int
 * reads 0, and instances are mutable and unsynchronized.
 */
package kr.solderia.app.obj;

public class Bang2Item {

    /**
     * The accessors drop the underscores, so bean-style tools that go through getters see the
     * property as userAuth rather than user_auth, and any mapping by property name must use the
     * camel-case form.
     */
    private String user_auth;
    public String getUserAuth() {
        return user_auth;
    }
    public void setUserAuth(String s) {
        user_auth = s;
    }

    /**
     * A primitive int, so a value never assigned reads 0, and a caller cannot tell an unset value
     * from an explicit 0.
     */
    private int bang_ispay;
    public int getBangIspay() {
        return bang_ispay;
    }
    public void setBangIspay(int i) {
        bang_ispay = i;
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

    private String user_distance;
    public String getUserDistance() {
        return user_distance;
    }
    public void setUserDistance(String s) {
        user_distance = s;
    }










    private String bang_sno;
    public String getBangSno() {
        return bang_sno;
    }
    public void setBangSno(String s) {
        bang_sno = s;
    }

    /**
     * Held as text, not boolean, like isBlock below, so tests must compare with equals rather than
     * ==, and a null value needs a check first.
     */
    private String isFriend;
    public String getIsFriend() {
        return isFriend;
    }
    public void setIsFriend(String s) {
        isFriend = s;
    }

    private String isBlock;
    public String getIsBlock() {
        return isBlock;
    }
    public void setIsBlock(String s) {
        isBlock = s;
    }

    private String user_age;
    private String user_sex;
    private String user_name;
    private String user_sno;
    /**
     * This counter is an int here, while Point2Item keeps a field of the same name as a String, so
     * copying between the two needs Integer.parseInt or String.valueOf.
     */
    private int noread;

    private String user_image;
    private String user_thum;

    private String bang_udate;
    private String bang_memo;




    public String getUserAge() {
        return user_age;
    }
    public void setUserAge(String s) {
        user_age = s;
    }

    public String getUserSex() {
        return user_sex;
    }
    public void setUserSex(String s) {
        user_sex = s;
    }

    public String getUserName() {
        return user_name;
    }
    public void setUserName(String s) {
        user_name = s;
    }

    public String getUserSno() {
        return user_sno;
    }
    public void setUserSno(String s) {
        user_sno = s;
    }

    public int getNoread() {
        return noread;
    }
    public void setNoread(int i) {
        noread = i;
    }

    public String getUserImage() {
        return user_image;
    }
    public void setUserImage(String s) {
        user_image = s;
    }

    public String getUserThum() {
        return user_thum;
    }
    public void setUserThum(String s) {
        user_thum = s;
    }

    public String getBangUdate() {
        return bang_udate;
    }
    public void setBangUdate(String s) {
        bang_udate = s;
    }

    public String getBangMemo() {
        return bang_memo;
    }
    public void setBangMemo(String s) {
        bang_memo = s;
    }
}
