/*
 * Holds one set of values as private fields behind get/set pairs, with no validation or logic, so
 * whatever a caller sets comes back unchanged. Most fields are Strings; is_me is a Boolean
 * wrapper, so on a fresh instance every getter returns null.
 */
package kr.solderia.app.obj;

public class Message2Item {

    private String bang_sno;

    private String user_auth;
    public String getUserAuth() {
        return user_auth;
    }
    public void setUserAuth(String s) {
        user_auth = s;
    }

    private String mess_gubun;
    public String getMessGubun() {
        return mess_gubun;
    }
    public void setMessGubun(String s) {
        mess_gubun = s;
    }

    private String mess_mess;
    public String getMessMess() {
        return mess_mess;
    }
    public void setMessMess(String s) {
        mess_mess = s;
    }

    /**
     * A Boolean object, not a primitive: it starts null, and writing if (item.getIsMe()) unboxes
     * it and throws NullPointerException until setIsMe has been called with a non-null value.
     * Boolean.TRUE.equals(item.getIsMe()) treats null as false.
     */
    private Boolean is_me;
    public Boolean getIsMe() {
        return is_me;
    }
    public void setIsMe(Boolean i) {
        is_me = i;
    }

    private String mess_sno;
    public String getMessSno() {
        return mess_sno;
    }
    public void setMessSno(String s) {
        mess_sno = s;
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

    /**
     * Timestamps such as this and user_udate are plain Strings, so sorting them with compareTo is
     * lexical: "10" sorts before "9". Only fixed-width text orders the same way as the values it
     * stands for.
     */
    private String mess_wdate;
    public String getMessWdate() {
        return mess_wdate;
    }
    public void setMessWdate(String s) {
        mess_wdate = s;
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
     * Three separately named slots, not a collection: code that handles all of them must call each
     * of the three accessor pairs, and a fourth slot would need its own field and methods.
     */
    private String mess_add1;
    public String getMessAdd1() {
        return mess_add1;
    }
    public void setMessAdd1(String s) {
        mess_add1 = s;
    }

    private String mess_add2;
    public String getMessAdd2() {
        return mess_add2;
    }
    public void setMessAdd2(String s) {
        mess_add2 = s;
    }

    private String mess_add3;
    public String getMessAdd3() {
        return mess_add3;
    }
    public void setMessAdd3(String s) {
        mess_add3 = s;
    }

}
