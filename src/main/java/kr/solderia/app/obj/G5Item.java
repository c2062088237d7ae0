/*
 * Holds one board post or list row: strings, two ints and five JSONArray references, each with a
 * getter and setter that do no checking or conversion. Unset strings and arrays read null, and
 * unset ints read 0. Nothing is computed from one field to another.
 */
package kr.solderia.app.obj;

import org.json.JSONArray;

/**
 * Getter names drop the field prefixes: getId reads wr_id and getMbid reads mb_id. Renaming a
 * field leaves its accessor names unchanged.
 */
public class G5Item {
    private String mb_id;
    public String getMbid() {
        return mb_id;
    }
    public void setMbid(String s) {
        mb_id = s;
    }

    /**
     * Kept as a String, so ids compare with equals and never numerically.
     */
    private String wr_id;
    public String getId() {
        return wr_id;
    }
    public void setId(String s) {
        wr_id = s;
    }

    /**
     * Subject and content are separate strings; setting one never fills the other.
     */
    private String wr_subject;
    public String getSubject() {
        return wr_subject;
    }
    public void setSubject(String s) {
        wr_subject = s;
    }

    private String wr_category;
    public String getCategory() {
        return wr_category;
    }
    public void setCategory(String s) {
        wr_category = s;
    }


    /**
     * getId2 and getId read two different fields, wr_id2 and wr_id, which are set independently.
     */
    private String wr_id2;
    public String getId2() {
        return wr_id2;
    }
    public void setId2(String s) {
        wr_id2 = s;
    }

    private String wr_content;
    public String getContent() {
        return wr_content;
    }
    public void setContent(String s) {
        wr_content = s;
    }

    /**
     * Kept as the String that was set; no date parsing or formatting happens here.
     */
    private String wr_datetime;
    public String getDatetime() {
        return wr_datetime;
    }
    public void setDatetime(String s) {
        wr_datetime = s;
    }

    /**
     * wr_name and mb_id are separate fields, each set on its own.
     */
    private String wr_name;
    public String getName() {
        return wr_name;
    }
    public void setName(String s) {
        wr_name = s;
    }

    /**
     * A single string, separate from the images array below; setting one leaves the other null.
     */
    private String image;
    public String getImage() {
        return image;
    }
    public void setImage(String s) {
        image = s;
    }

    private String link;
    public String getLink() {
        return link;
    }
    public void setLink(String s) {
        link = s;
    }

    /**
     * Kept as given, with no default or fallback when unset.
     */
    private String profile;
    public String getProfile() {
        return profile;
    }
    public void setProfile(String s) {
        profile = s;
    }

    /**
     * reply_count and reply are separate ints. Each defaults to 0 and is never derived from the
     * other.
     */
    private int reply_count;
    public int getReplyCount() {
        return reply_count;
    }
    public void setReplyCount(int i) {
        reply_count = i;
    }




    /**
     * Like every other field, stored and returned unchanged.
     */
    private String wr_10;
    public String getWr10() {
        return wr_10;
    }
    public void setWr10(String s) {
        wr_10 = s;
    }

    /**
     * The JSONArray setters store the reference passed in, not a copy. Later changes to that array
     * show through the getter, and changes made through the getter reach the caller's array. An
     * array that was never set reads null.
     */
    private JSONArray words;
    public JSONArray getWords() {
        return words;
    }
    public void setWords(JSONArray jarr) {
        words = jarr;
    }

    /**
     * A String, not a boolean; whatever value the setter receives is returned as is.
     */
    private String is_del;
    public String getIsDel() {
        return is_del;
    }
    public void setIsDel(String s) {
        is_del = s;
    }

    /**
     * ca_name and wr_category are separate fields with separate setters; neither fills the other.
     */
    private String ca_name;
    public String getCaname() {
        return ca_name;
    }
    public void setCaname(String s) {
        ca_name = s;
    }

    private int reply;
    public int getReply() {
        return reply;
    }
    public void setReply(int i) {
        reply = i;
    }

    /**
     * The comment, images, answer and more arrays follow the same reference rule as words.
     */
    private JSONArray comment;
    public JSONArray getComment() {
        return comment;
    }
    public void setComment(JSONArray jarr) {
        comment = jarr;
    }

    private JSONArray images;
    public JSONArray getImages() {
        return images;
    }
    public void setImages(JSONArray jarr) {
        images = jarr;
    }

    private JSONArray answer;
    public JSONArray getAnswer() {
        return answer;
    }
    public void setAnswer(JSONArray jarr) {
        answer = jarr;
    }

    private JSONArray more;
    public JSONArray getMore() {
        return more;
    }
    public void setMore(JSONArray jarr) {
        more = jarr;
    }
}
