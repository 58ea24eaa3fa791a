// Stand-in for the umeng social SDK (not served): the sign-in platforms the login screens name.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, QQ, SINA
}
