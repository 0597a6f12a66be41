/*
 * Holds the values sent for a QQ or WeChat third-party login: the app's channel, name and package,
 * the user's avatar and nickname, a new-registration flag, the login source and the id the
 * third-party login returned. The constructor fills every field except source, which stays null
 * until setSource is called. Each field has a getter and a setter, and toString lists all eight
 * values.
 */
package com.ralnezo.coolqiman.http.vo;

/**
 * 第三方登录请求VO
 *
 * appChannel、appName、appPackage、avatar、isNewLogin、name、source、thirdLoginId
 *
 * appChannel：渠道名
 * appName：app的中文名称
 * appPackage：包名
 * avatar：头像URL
 * isNewLogin：是否新注册
 * name：昵称
 * source：1是QQ 2是微信
 * thirdLoginId：第三方登录后取到的用户id
 */
public class ThirdLoginRequestVo {

    private String appChannel;
    private String appName;
    private String appPackage;
    private String avatar;
    private boolean isNewLogin;
    private String name;

    /**
     * 登录渠道 1、QQ 2、微信
     */
    private Short source;

    private String thirdLoginId;

    private static final short QQ = 1;
    private static final short wechat = 2;

    /**
     * Source is not a parameter here, so setSource must be called before getSource, and until then
     * toString shows source as null.
     */
    public ThirdLoginRequestVo(String appChannel, String appName, String appPackage, String avatar, boolean isNewLogin , String name, String thirdLoginId){
        this.appChannel = appChannel;
        this.appName = appName;
        this.appPackage = appPackage;
        this.avatar = avatar;
        this.isNewLogin = isNewLogin;
        this.name = name;
        this.thirdLoginId = thirdLoginId;
    }



    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean getIsNewLogin() {
        return isNewLogin;
    }

    public void setIsNewLogin(boolean newLogin) {
        isNewLogin = newLogin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unboxes source, so this throws NullPointerException if setSource was never called.
     */
    public short getSource() {
        return source;
    }

    public void setSource(short source) {
        this.source = source;
    }

    public String getThirdLoginId() {
        return thirdLoginId;
    }

    public void setThirdLoginId(String thirdLoginId) {
        this.thirdLoginId = thirdLoginId;
    }



    /**
     * Every value, including the boolean and source, is wrapped in single quotes, and a null field
     * prints as null.
     */
    @Override
    public String toString() {
        return "ThirdLoginRequestVo{" +
                "appChannel='" + appChannel + '\'' +
                ", appName='" + appName + '\'' +
                ", appPackage='" + appPackage + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isNewLogin='" + isNewLogin + '\'' +
                ", name='" + name + '\'' +
                ", source='" + source + '\'' +
                ", thirdLoginId='" + thirdLoginId + '\'' +
                '}';
    }
}
