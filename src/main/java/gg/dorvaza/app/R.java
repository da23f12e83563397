package gg.dorvaza.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    
    public static int ic_aviso = 0x7f070057;
  }

  public static final class mipmap {
    private mipmap() {}
    
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}
    
    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}
    
    public static int Theme_Asgard = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}
    
    public static int rede = 0x7f100000;
  }
}
