package dev.selvadex.feature.editor;

public final class R {
  private R() {
  }
}
