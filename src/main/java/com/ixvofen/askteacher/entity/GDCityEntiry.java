/*
 * Holds one city's code and name; FocusCityAdapter compares code with the initially checked codes
 * and shows name.
 */
package com.ixvofen.askteacher.entity;

/**
 * 城市（assets/citys_gd.txt 中的一项）：定位 SDK 给出的城市编码和名称
 */
public class GDCityEntiry {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
