/*
 * Single no-argument callback that the upload tasks invoke when they finish.
 */
package in.dorsanex.effortplus;

public interface CompletionListener {

    public void onComplete();
}
