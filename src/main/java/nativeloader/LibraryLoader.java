package nativeloader;

/** Loads a native library by its short name from java.library.path. */
public final class LibraryLoader {

  private LibraryLoader() {}

  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }
}
