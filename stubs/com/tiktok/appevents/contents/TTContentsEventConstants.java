// Stand-in for the TikTok Business SDK's com.tiktok.appevents.contents.TTContentsEventConstants:
// the ISO 4217 currencies a purchase event may name (valueOf of another code throws).
package com.tiktok.appevents.contents;

public class TTContentsEventConstants {
    /**
     * The SDK lists more currencies.
     */
    public enum Currency {
        AUD, BRL, CAD, CNY, EUR, GBP, HKD, IDR, INR, JPY, KRW, MYR, PHP, SGD, THB, TWD, USD, VND
    }
}
