package app.lorvero.appicon;

public final class R {
  private R() {}
}
