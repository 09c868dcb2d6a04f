package com.cleveroad.adaptivetablelayout;

import android.view.ViewGroup;

/**
 * Adapter used to provide view for {@link AdaptiveTableLayout}.
 *
 * @param <VH> the type of {@link ViewHolder}
 */
public interface AdaptiveTableAdapter<VH extends ViewHolder> extends AdaptiveTableDataSetObserver {

    /**
     * Creates an item view holder.
     *
     * @param parent ViewGroup object to which new ViewHolder's itemView will be added
     * @return ViewHolder of the view type of interest
     */
    VH onCreateItemViewHolder(ViewGroup parent);

    /**
     * Binds an item view holder.
     *
     * @param holder     ViewHolder View holder to be updated
     * @param rowIndex   int position value relative to cell view by Y axis
     * @param columnIndex int position value relative to cell view by X axis
     */
    void onBindViewHolder(VH holder, int rowIndex, int columnIndex);

    /**
     * Called when a view created by this adapter has been recycled.
     *
     * @param viewHolder View holder.
     */
    void onViewHolderRecycled(VH viewHolder);

    /**
     * Returns available count of columns in table.
     *
     * @return int count of table columns
     */
    int getColumnCount();

    /**
     * Returns available count of rows in table.
     *
     * @return int count of table rows
     */
    int getRowCount();

    /**
     * Returns regular column header view holder.
     *
     * @param parent ViewGroup object to which new ViewHolder's itemView will be added
     * @return ViewHolder of the view type of interest
     */
    VH onCreateColumnHeaderViewHolder(ViewGroup parent);

    /**
     * Returns header row view holder.
     *
     * @param parent     ViewGroup object to which new ViewHolder's itemView will be added
     * @return ViewHolder of the view type of interest
     */
    VH onCreateRowHeaderViewHolder(ViewGroup parent);

    /**
     * Returns "top-left" header view holder.
     *
     * @param parent ViewGroup object to which new ViewHolder's itemView will be added
     * @return ViewHolder of the view type of interest
     */
    VH onCreateLeftTopHeaderViewHolder(ViewGroup parent);

    /**
     * Binds a header column view holder.
     *
     * @param holder      ViewHolder View holder to be updated
     * @param columnIndex int position value relative to header column view by X axis
     */
    void onBindHeaderColumnViewHolder(VH holder, int columnIndex);

    /**
     * Binds a header row view holder.
     *
     * @param holder   ViewHolder View holder to be updated
     * @param rowIndex int position value relative to header row view by Y axis
     */
    void onBindHeaderRowViewHolder(VH holder, int rowIndex);

    /**
     * Binds the "top-left" header view holder.
     *
     * @param holder ViewHolder View holder to be updated
     */
    void onBindLeftTopHeaderViewHolder(VH holder);

    /**
     * Registers an {@link AdaptiveTableDataSetObserver} to listen for data changes.
     *
     * @param observer {@link AdaptiveTableDataSetObserver AdaptiveTableDataSetObserver}
     */
    void registerDataSetObserver(AdaptiveTableDataSetObserver observer);

    /**
     * Unregisters an {@link AdaptiveTableDataSetObserver} from listening for data changes.
     *
     * @param observer {@link AdaptiveTableDataSetObserver AdaptiveTableDataSetObserver}
     */
    void unregisterDataSetObserver(AdaptiveTableDataSetObserver observer);


    /**
     * Returns width of table row header view in pixels.
     *
     * @return int width of row header in pixels
     */
    int getHeaderRowWidth();


    /**
     * Returns width of concrete column in table.
     *
     * @param columnIndex int value of column index
     * @return int value of column width in pixels
     */
    int getColumnWidth(int columnIndex);

    /**
     * Returns height in pixels of header column view.
     *
     * @return int height in pixels that the header column takes
     */
    int getHeaderColumnHeight();

    /**
     * Returns height of concrete row in table.
     *
     * @param rowIndex int value of row index
     * @return int value of row height in pixels
     */
    int getRowHeight(int rowIndex);

    /**
     * Get {@link com.cleveroad.adaptivetablelayout.OnItemClickListener}
     *
     * @return {@link com.cleveroad.adaptivetablelayout.OnItemClickListener}
     */
    OnItemClickListener getOnItemClickListener();

    /**
     * Get {@link com.cleveroad.adaptivetablelayout.OnItemLongClickListener}
     *
     * @return {@link com.cleveroad.adaptivetablelayout.OnItemLongClickListener}
     */
    OnItemLongClickListener getOnItemLongClickListener();
}
