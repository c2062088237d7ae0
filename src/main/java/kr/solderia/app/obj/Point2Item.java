/*
 * Stores values in private fields behind plain get/set pairs, with no checks and no derived state.
 * po_point is the only primitive and starts at 0; every other field is a String that starts null.
 */
package kr.solderia.app.obj;

public class Point2Item {
    private String po_memo;
    public String getPoMemo() {
        return po_memo;
    }
    public void setPoMemo(String s) {
        po_memo = s;
    }


    private String po_wdate;
    public String getPoWdate() {
        return po_wdate;
    }
    public void setPoWdate(String s) {
        po_wdate = s;
    }


    /**
     * The setter takes any int, negatives included. Sums built from many of these can pass
     * Integer.MAX_VALUE (2147483647) and wrap to a negative number unless they are widened to
     * long.
     */
    private int po_point;
    public int getPoPoint() {
        return po_point;
    }
    public void setPoPoint(int i) {
        po_point = i;
    }


    private String bang_sno;
    private String user_age;
    private String user_sex;
    private String user_name;
    private String user_sno;
    /**
     * Unlike Bang2Item, noread here is a String, so numeric use needs parsing, and
     * Integer.parseInt throws NumberFormatException on null, empty or non-digit text.
     */
    private String noread;

    private String user_image;
    private String user_thum;

    private String bang_udate;
    private String bang_memo;


    public String getBangSno() {
        return bang_sno;
    }
    public void setBangSno(String s) {
        bang_sno = s;
    }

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

    public String getNoread() {
        return noread;
    }
    public void setNoread(String s) {
        noread = s;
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
