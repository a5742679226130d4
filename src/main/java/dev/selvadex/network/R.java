package dev.selvadex.network;

public final class R {
  private R() {
  }
}
