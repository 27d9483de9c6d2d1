/*
 * Plain holder for a task's descriptive data: ID, name, description, type and scene fields, with
 * every string starting empty and the type starting as JS_NATIVE_PROFILE_TYPE_USER_CREATE.
 */
package com.tencent.qnet.QNetConfig;

import com.tencent.qnet.Global.MarcoDefine;

/**
 * 测速任务的一些相关描述信息
 */

public class QNetProfileInfo {
    public String profileID;        //命令ID
    public String profieName;       //命令名称
    public String profileDesc;      //命令描述

    public int profileType;
    public String serverLocation;   //服务器位置
    public String clientLocation;   //客户端位置
    public String networkOperator;  //运营商
    public String networkType;      //网络类型
    public String networkScene;     //网络场景

    /**
     * Starts as an empty QNetProfile with its loss and delay values NOT_SET.
     */
    public QNetProfile currentProfile;

    public QNetProfileInfo() {
        profileID = "";
        profieName = "";
        profileDesc = "";

        profileType = MarcoDefine.JS_NATIVE_PROFILE_TYPE_USER_CREATE;
        serverLocation = "";
        clientLocation = "";
        networkOperator = "";
        networkType = "";
        networkScene = "";

        currentProfile = new QNetProfile();
    }
}
