/*
 * Declares what the link matrix needs from one kind of object. LinkMatrixView asks the provider of
 * the row object for each cell, with the row as objectA and the column as objectB. It uses
 * getFriendCount and isVerticalPreferred to choose an axis, and the listener registered here to
 * trigger a rebuild.
 */
package com.obbebex.ite.ui.views.api;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

import com.obbebex.event.api.EventBatch;
import com.obbebex.ite.model.common.api.exception.MissingRightException;

/**
 * Supplies the link matrix with the objects of one type: their labels and images, the links
 * between them and the objects of other providers, drag and drop, and change notification.
 */
public interface MatrixTypeProvider {

    /** Told by the provider when its objects changed. */
    interface ProviderModelChangeListener {

        /**
         * In LinkMatrixView both callbacks cause the same full refresh.
         */
        void restoreViewerContent();

        void handleEvents(EventBatch batch);
    }

    String getTooltip(Object object);

    String getLabel(Object objectA, Object objectB);

    String getTooltip(Object objectA, Object objectB);

    String getColumnType();

    boolean isDropSupported(String dropString);

    List<Object> getDropObjects(String dropString);

    String getDropString(Object object);

    /**
     * LinkMatrixView passes true for column headers and false for row headers.
     */
    String getLabelText(Object object, boolean shortColumn);

    String getSearchText(Object object);

    Image getLabelImage(Object object);

    MatrixCellState getCellState(Object objectA, Object objectB);

    boolean areLinked(Object objectA, Object objectB);

    boolean isResponsibleFor(Object object);

    boolean isProviderFor(Object object);

    /**
     * The view calls this only after getCellState has returned a linkable state; a
     * MissingRightException is shown to the user as an error dialog.
     */
    boolean toggleLinking(Object objectA, Object objectB) throws MissingRightException;

    boolean updateLink(Object objectA, Object objectB) throws MissingRightException;

    String getTypePerspectiveID();

    String getTypeHomeViewID();

    List<? extends Object> getLinkedElements(Object object);

    List<String> getDisplayTextList();

    Map<String, String> getDisplayTextMap(Object o);

    List<? extends Object> getIncomingLinks(Object objectA);

    List<? extends Object> getOutgoingLinks(Object objectA);

    void registerProviderModelChangeListener(ProviderModelChangeListener l);

    /**
     * The view compares this count for the rows and for the columns; the higher count wins, and a
     * tie is passed to isVerticalPreferred.
     */
    int getFriendCount(Object obj, List<Object> objects);

    boolean isVerticalPreferred(Object obj);

    String getRelatedEditor(Object o);

    Object getLatest(Object o);

    List<Object> sortObjectList(List<Object> list);

    /**
     * The view calls this when it is disposed, once for each provider it gave a listener.
     */
    void dispose();
}
