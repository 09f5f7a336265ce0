package com.renletro.icardreader.model;

/**
 * An identity card as the reader returns it; resCode 0 means it was read.
 */
public class IdentityCardZ {
    /**
     * Any value other than 0 means the card was not read.
     */
    public int resCode;
    public String name;
    public String sex;
    public String ethnicity;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    /** The validity period, "start-end". */
    public String period;
    public byte[] avatar;
}
