package com.priletec.analytics;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        public static final int thinking_analytics_tag_view_properties = 2131231647;
        public static final int thinking_analytics_tag_view_ignored = 2131231645;
        public static final int thinking_analytics_tag_view_fragment_name = 2131231643;
        public static final int thinking_analytics_tag_view_id = 2131231644;
        public static final int thinking_analytics_tag_view_value = 2131231648;
        public static final int thinking_analytics_tag_view_onclick_timestamp = 2131231646;
    }
    
    public static final class string {
        private string() {}
        public static final int app_name = 2131624003;
    }
}
