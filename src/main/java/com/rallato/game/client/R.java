package com.rallato.game.client;

public final class R {

  private R() {}

  public static final class drawable {
    public static int close = 0x7f07005c;
    public static int ic_launcher = 0x7f070087;
    public static int ic_stat_onesignal_default = 0x7f070088;

    private drawable() {}
  }

  public static final class layout {
    public static int main = 0x7f0b0024;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_notification = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int custom_notification_channel_desc = 0x7f0f0046;
    public static int custom_notification_channel_id = 0x7f0f0047;
    public static int default_notification_channel_id = 0x7f0f0048;
    public static int default_web_client_id = 0x7f0f0049;
    public static int facebook_app_id = 0x7f0f004a;
    public static int facebook_client_token = 0x7f0f004b;
    public static int fb_login_protocol_scheme = 0x7f0f004c;
    public static int fcm_remote_message_data_body_key = 0x7f0f0050;
    public static int fcm_remote_message_data_image_key = 0x7f0f0051;
    public static int fcm_remote_message_data_title_key = 0x7f0f0052;
    public static int gcm_defaultSenderId = 0x7f0f0053;
    public static int google_api_key = 0x7f0f0054;
    public static int google_app_id = 0x7f0f0055;
    public static int google_crash_reporting_api_key = 0x7f0f0056;
    public static int google_storage_bucket = 0x7f0f0057;
    public static int intent_data_forward_to_url_key = 0x7f0f0058;
    public static int intent_data_token_key = 0x7f0f0059;
    public static int msg_token_fmt = 0x7f0f005a;
    public static int no_memory_message = 0x7f0f005b;
    public static int project_id = 0x7f0f005c;

    private string() {}
  }

  public static final class xml {
    public static int update_apk_paths = 0x7f120000;

    private xml() {}
  }
}
