/*
 * Holds the integer ids, grouped by kind in nested holder classes, that the discovery dialog
 * passes to inflate, findViewById, setText and Toast.
 */
package com.gn.intelligentheadset.resources;

/**
 * Keeps all resource ids used by the intelligent headset api
 *
 */
public final class ResourceIds
{
    public final static class LayoutIds
    {
        /**
         * The fields are static but not final, so a value can be reassigned at run time and every
         * later read sees the new id.
         */
        public static int discovered_device_item = 0x7F020000;
        public static int fragment_discovery = 0x7F020001;
	}
    public final static class StringIds
    {
        public static int app_name = 0x7F030000;
        public static int invalid_api_key = 0x7F030001;
        public static int select_headset = 0x7F030002;
        public static int scanning = 0x7F030003;
        public static int already_scanning = 0x7F030004;
        public static int fmt_scanning_found_n = 0x7f030005;

        public static int no_headsets_found = 0x7f030006;
        /**
         * Values in this group need not follow declaration order; each name keeps its own id.
         */
        public static int bt_is_off = 0x7f030008;
        public static int do_you_wish_to_scan_for_wired_ihs = 0x7f030007;
        public static int jabraservice_request_message = 0x7f03000A;
        public static int jabraservice_request_title = 0x7f030009;
    }

    public final static class ViewIds
    {
        public static int tvName = 0x7f040000;
        public static int tvRSSI = 0x7f040001;
        public static int topBar = 0x7f040002;
        public static int btnCancel = 0x7f040003;
        public static int pb1 = 0x7f040004;
        public static int tvStatus = 0x7f040005;
        public static int lvDevices = 0x7f040006;
        public static int tvNoneFound = 0x7f040007;
    }

    /**
     * An empty holder with no ids in it.
     */
    public final static class Attributes
    {
    }
}
