// Stand-in for the guide library's listener: called once a guide popup is dismissed.
package guide;

public interface GuideListener {
    void onDismiss();
}
