/*
 * Holds the server's common reply. ResponseMineListAdapter toasts msg either way and changes local
 * state only when result is true. data stays raw JSON text that the caller parses again.
 */
package com.ixvofen.askteacher.entity;

/**
 * 服务器的通用回复
 * {"result":bool,"msg":"..","data":"<JSON 文本>","media_id":"..","unread":{..}}
 */
public class MessageEntity {

    /**
     * A plain boolean, so it reads false until it is set.
     */
    private boolean result;
    private String msg;
    // JSON 文本，由调用者再解析
    private String data;
    // 上传图片后的 media id
    private String media_id;
    private UnreadEntity unread;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public UnreadEntity getUnread() {
        return unread;
    }

    public void setUnread(UnreadEntity unread) {
        this.unread = unread;
    }
}
