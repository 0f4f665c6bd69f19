/* Stand-in for TDLib's native library libtdjni: an empty shared object, so that
   TlgrmManager's System.loadLibrary("tdjni") succeeds. The client itself is the Java
   stand-in org.drinkless.td.libcore.telegram (see README). */
