package nes.emulator.brosclassic.arcade.game;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
