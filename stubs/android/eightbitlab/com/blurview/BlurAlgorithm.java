// Stand-in for the BlurView library's blur algorithm type (eightbitlab BlurView, not served).
package eightbitlab.com.blurview;

/**
 * The kind of blur a BlurView uses. The stand-in BlurView blurs nothing, so the type carries no
 * members.
 */
public interface BlurAlgorithm {
}
