package app.installer;

public final class R {

  public static final class Bool {
    public static int boolOne = 0x7f060047;
    public static int boolTwo = 0x7f060066;
  }

  public static final class Drawable {
    public static int drawableOne = 0x7f08004f;
    public static int drawableTwo = 0x7f080050;
    public static int drawableThree = 0x7f080078;
    public static int drawableFour = 0x7f080079;
    public static int drawableFive = 0x7f08007a;
    public static int drawableSix = 0x7f080089;
  }

  public static final class Color {
    public static int colorOne = 0x7f0e0000;
  }

  public static final class Style {
    public static int styleOne = 0x7f1000a6;
    public static int styleTwo = 0x7f1000a7;
    public static int styleThree = 0x7f100140;
  }

  public static final class Layout {
    public static int layoutOne = 0x7f120005;
    public static int layoutTwo = 0x7f120006;
  }
}
