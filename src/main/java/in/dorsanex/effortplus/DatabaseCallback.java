/*
 * Declares create and upgrade hooks that take a DatabaseWrapper; the upgrade hook also receives
 * both version numbers.
 */
package in.dorsanex.effortplus;

public interface DatabaseCallback {
    void onCreate(DatabaseWrapper db);

    void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion);
}
