package com.prividex.common.schemas;

/**
 * The paginationResult of a list reply: where the page starts, how many items it holds and how
 * many there are in all.
 */
public class PaginationInfo
{
	/**
	 * All values are 0 until set from the reply.
	 */
	private int startIndex_;
	private int itemsReturned_;
	private int totalItems_;

	public void setStartIndex(int startIndex)
	{
		startIndex_ = startIndex;
	}

	public int getItemsReturned()
	{
		return itemsReturned_;
	}

	public void setItemsReturned(int itemsReturned)
	{
		itemsReturned_ = itemsReturned;
	}

	public int getTotalItems()
	{
		return totalItems_;
	}

	public void setTotalItems(int totalItems)
	{
		totalItems_ = totalItems;
	}
}
