package dev.selvadex.ui;

public final class R {
  private R() {
  }
}
