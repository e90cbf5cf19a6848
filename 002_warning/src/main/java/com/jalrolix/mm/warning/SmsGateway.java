package com.jalrolix.mm.warning;

/**
 * Địa chỉ và tài khoản của SMS gateway dùng để gửi cảnh báo.
 */
public class SmsGateway {

    private String url;
    private String username;
    private String password;
    private String shortcode;
    private String service;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * @param indent : số khoảng trống tab để formart view đẹp
     * @return phần smsgw của file cấu hình, với các tên thẻ mà EventConfig.load đọc.
     */
    public String toString(String indent) {
        StringBuilder sb = new StringBuilder("\n" + indent + "<smsgw>\n");
        sb.append(indent + "   <url>" + this.getUrl() + "</url>\n");
        sb.append(indent + "   <username>" + this.getUsername() + "</username>\n");
        sb.append(indent + "   <password>" + this.getPassword() + "</password>\n");
        sb.append(indent + "   <shortcode>" + this.getShortcode() + "</shortcode>\n");
        sb.append(indent + "   <service>" + this.getService() + "</service>\n");
        sb.append(indent + "</smsgw>\n");
        return sb.toString();
    }
}
