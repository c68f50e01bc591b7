/*
 * Receives ElasticScrollHelper's pull progress on each move and a dismiss signal on release.
 */
package app.chat;

public interface ScrollListener {

    void onScroll(float scaleProgress, float elasticPhase, float pullProgress, float pullDistance);

    void onDismiss();
}
