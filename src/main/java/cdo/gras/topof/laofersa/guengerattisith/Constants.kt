/*
 * Decodes a fixed block of strings once, on first access to the object, and exposes them as
 * read-only properties used elsewhere, such as the broadcast action and package extra sent by the
 * completion service. The init block fills a list from consecutive decoder indices 39 to 77 and
 * then copies each list slot into one property, so a property's value is fixed by its position in
 * that sequence. Because every property is a val without an initializer, Kotlin requires init to
 * assign each one exactly once before the object is usable.
 */
package cdo.gras.topof.laofersa.guengerattisith

import app.strings.StringDecoder

object Constants {

    val OFFERS_PATH: String
    val ENCRYPT_KEY: String
    val ENCRYPT_SALT: String
    val TRANSFER_INNER: String
    val TRANSFER_OUTER: String

    val HOST_LIM: String

    val LOADER_THREAD: String

    /* Urls */
    val URL_OFFERS: String
    val URL_COMPLETE: String
    val URL_CONTACT: String

    /* Requests params */
    val PARAM_PKG: String
    val PARAM_INSTALL: String
    val PARAM_EMAIL: String
    val PARAM_DESCR: String

    /* System */
    val EXTRA_PKG: String
    val ACTION_COMPLETE: String

    val NO_INTERNET: String
    val NO_OFFERS: String

    val TITLE_CONTACT: String
    val HINT_EMAIL: String
    val HINT_DESCR: String
    val TEXT_SEND: String

    val MES_NO_NET: String
    val MES_EMAIL_WRONG: String
    val MES_DESCR_EMPTY: String
    val MES_ERROR_REPORT: String
    val MES_REPORT_SUCCESS: String

    val NOT_AVAL_FOR_YOU: String
    val INSTR_TEXT: String
    val COMPLETE_REWARDED: String
    val COPY: String
    val WARNING: String

    val INSTALL: String
    val DES_FIND_OPEN_RATE: String
    val DES_FIND_OPEN: String
    val DES_OPEN_RATE: String
    val DES_OPEN: String

    val EARN: String
    val COMPLETE_AND_EARN: String

    /**
     * Runs when the JVM initializes the object, that is, on the first read of any property; an
     * exception thrown by decodeString here aborts class initialization, and later accesses to the
     * object fail too rather than retrying.
     */
    init {
        // Slot i of this list holds decodeString(39 + i), so the 39 adds fill slots 0 to 38;
        // inserting or dropping one add shifts every later property onto a different string.
        val list = ArrayList<String>().apply {
            add(StringDecoder.decodeString(39))
            add(StringDecoder.decodeString(40))
            add(StringDecoder.decodeString(41))
            add(StringDecoder.decodeString(42))
            add(StringDecoder.decodeString(43))
            add(StringDecoder.decodeString(44))
            add(StringDecoder.decodeString(45))
            add(StringDecoder.decodeString(46))
            add(StringDecoder.decodeString(47))
            add(StringDecoder.decodeString(48))
            add(StringDecoder.decodeString(49))
            add(StringDecoder.decodeString(50))
            add(StringDecoder.decodeString(51))
            add(StringDecoder.decodeString(52))
            add(StringDecoder.decodeString(53))
            add(StringDecoder.decodeString(54))
            add(StringDecoder.decodeString(55))
            add(StringDecoder.decodeString(56))
            add(StringDecoder.decodeString(57))
            add(StringDecoder.decodeString(58))
            add(StringDecoder.decodeString(59))
            add(StringDecoder.decodeString(60))
            add(StringDecoder.decodeString(61))
            add(StringDecoder.decodeString(62))
            add(StringDecoder.decodeString(63))
            add(StringDecoder.decodeString(64))
            add(StringDecoder.decodeString(65))
            add(StringDecoder.decodeString(66))
            add(StringDecoder.decodeString(67))
            add(StringDecoder.decodeString(68))
            add(StringDecoder.decodeString(69))
            add(StringDecoder.decodeString(70))
            add(StringDecoder.decodeString(71))
            add(StringDecoder.decodeString(72))
            add(StringDecoder.decodeString(73))
            add(StringDecoder.decodeString(74))
            add(StringDecoder.decodeString(75))
            add(StringDecoder.decodeString(76))
            add(StringDecoder.decodeString(77))
        }

        // Each assignment reads a fixed slot: for example, ACTION_COMPLETE takes list[15], which
        // is decodeString(54), and COMPLETE_AND_EARN takes list[38], the last slot, from
        // decodeString(77).
        OFFERS_PATH = list[0]
        ENCRYPT_KEY = list[1]
        ENCRYPT_SALT = list[2]
        TRANSFER_INNER = list[3]
        TRANSFER_OUTER = list[4]

        HOST_LIM = list[5]

        LOADER_THREAD = list[6]

        /* Urls */
        URL_OFFERS = list[7]
        URL_COMPLETE = list[8]
        URL_CONTACT = list[9]

        /* Requests params */
        PARAM_PKG = list[10]
        PARAM_INSTALL = list[11]
        PARAM_EMAIL = list[12]
        PARAM_DESCR = list[13]

        /* System */
        EXTRA_PKG = list[14]
        // CompletionService broadcasts this action with EXTRA_PKG carrying the package name, so
        // any receiver has to match these same decoded values.
        ACTION_COMPLETE = list[15]

        NO_INTERNET = list[16]
        NO_OFFERS = list[17]

        TITLE_CONTACT = list[18]
        HINT_EMAIL = list[19]
        HINT_DESCR = list[20]
        TEXT_SEND = list[21]

        MES_NO_NET = list[22]
        MES_EMAIL_WRONG = list[23]
        MES_DESCR_EMPTY = list[24]
        MES_ERROR_REPORT = list[25]
        MES_REPORT_SUCCESS = list[26]

        NOT_AVAL_FOR_YOU = list[27]
        INSTR_TEXT = list[28]
        COMPLETE_REWARDED = list[29]
        COPY = list[30]
        WARNING = list[31]

        INSTALL = list[32]
        DES_FIND_OPEN_RATE = list[33]
        DES_FIND_OPEN = list[34]
        DES_OPEN_RATE = list[35]
        DES_OPEN = list[36]

        EARN = list[37]
        COMPLETE_AND_EARN = list[38]
    }
}
