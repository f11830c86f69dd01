package net.brinovan.stacks.central;

/** Auto-generated class that wraps up the container's resources. */
public final class R {

  /** Auto-generated class that wraps up the container's xml resources. */
  public static final class xml {

    public static final int device_filter = 2131099648;

    public static final int dream = 2131099649;

    public static final int network_security_config = 2131099650;

    public static final int settings = 2131099651;
  }

  /** Auto-generated class that wraps up the container's string resources. */
  public static final class string {

    public static final int app_name = 2131034112;

    public static final int settings_app_name = 2131034113;
  }

  /** Auto-generated class that wraps up the container's layout resources. */
  public static final class layout {

    public static final int loader = 2130968576;
  }

  /** Auto-generated class that wraps up the container's id resources. */
  public static final class id {

    public static final int appTitle = 2130903040;

    public static final int hardwareInfo = 2130903041;

    public static final int httpInfoView = 2130903042;

    public static final int keyInfo = 2130903043;

    public static final int lastCommsView = 2130903044;

    public static final int macHeading = 2130903045;

    public static final int macView = 2130903046;

    public static final int mainView = 2130903047;

    public static final int playerInfo = 2130903048;

    public static final int proxyInfoView = 2130903049;

    public static final int screenResolutionInfo = 2130903050;

    public static final int statusView = 2130903051;

    public static final int topMacView = 2130903052;

    public static final int udpInfoView = 2130903053;

    public static final int versionView = 2130903054;
  }

  /** Auto-generated class that wraps up the container's drawable resources. */
  public static final class drawable {

    public static final int ic_launcher = 2130837504;

    public static final int ic_settings = 2130837505;
  }

  /** Auto-generated class that wraps up the container's array resources. */
  public static final class array {

    public static final int proxyTypes = 2130771968;
  }
}
