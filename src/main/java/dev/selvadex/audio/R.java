package dev.selvadex.audio;

public final class R {
  private R() {
  }
}
