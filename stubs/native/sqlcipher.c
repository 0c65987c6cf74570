/* Stand-in for SQLCipher's native library (libsqlcipher.so): the SDK's own library is an Android build that the
 * JVM can't load. The app loads it with System.loadLibrary("sqlcipher"); the SQLCipher stand-in classes in
 * stubs/sdk hand every database call on to the framework's SQLite, so this library holds nothing. */
int zanzan_sqlcipher_stand_in;
