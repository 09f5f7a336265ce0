package com.renletro.icardreader.model;

/**
 * What the reader finds on a SIM card: CARDTYPE is RES_CARD_SUCCESS for a written card and "1" for
 * a blank one; retCode tells why nothing was read.
 */
public class IDReadCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    /**
     * CARDTYPE is text: compare it with equals, not as a number.
     */
    public String CARDTYPE;
    public String ICCID;
    public String retCode;
}
