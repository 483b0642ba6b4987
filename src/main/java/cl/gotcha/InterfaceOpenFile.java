package cl.gotcha;

/**
 * Item callbacks from the gallery list, given the adapter position of the touched item.
 */
public interface InterfaceOpenFile {
    void onClick(int position);
    void onLongClick(int position);
}
