/*
 * Holds one consumable purchase, converts it to and from a comma-separated line of name, id,
 * current date, previous date and quantity, and labels the gap between the two dates.
 */
package com.privotec.mobile.acs.services;

public class ConsumableItem {
	public String productName;
	public String productId;
	public Long currentPurchaseDate;
	public Long prevPurchaseDate;
	public Integer quantity;
	
	public ConsumableItem(String name, String id, Long currPurchaseDate, Integer num, Long prevPurchaseDate) {
		productName = name;
		productId = id;
		currentPurchaseDate = currPurchaseDate;
		quantity = num;
		this.prevPurchaseDate = prevPurchaseDate;
	}
	
	/**
	 * Joins the fields in the order newConsumableItemFromString reads them back, so the two must
	 * change together.
	 */
	public String consumableItemToString(ConsumableItem item) {
		String result;
		result = productName + "," + productId + "," + currentPurchaseDate + "," + prevPurchaseDate + "," + quantity;
		return result;
	}
	
	public static ConsumableItem newConsumableItemFromString(String consumableItemString) {
		// Fewer than five parts throws ArrayIndexOutOfBoundsException, and non-numeric dates or
		// quantity throw NumberFormatException.
		String[] parts = consumableItemString.split(",");
		String name = parts[0];
		String id = parts[1];
		Long currPurchaseTime = Long.valueOf(parts[2]).longValue();
		Long prevPurchaseTime = Long.valueOf(parts[3]).longValue();
		String quantityString = parts[4];
		return new ConsumableItem(name, id, currPurchaseTime, Integer.parseInt(quantityString), prevPurchaseTime);
	}
	
	public String getTimeDifferenceBetweenPurchases()
	{
		String timeDiffString;
		// Truncating division by 60; a gap of 3000 gives 50, labelled "1". A null date throws
		// NullPointerException.
		Long timeDiff = (currentPurchaseDate-prevPurchaseDate)/(long)60;
		if (timeDiff < 1)
		{
			timeDiffString = "0";
		}
		else if (timeDiff < 31)
		{
			timeDiffString = "0.5";
		}
		else if (timeDiff < 61)
		{
			timeDiffString = "1";
		}
		else
		{
			// A value of 120 gives 2 and "2", while 600 or more gives "10+".
			Integer hours = (int)(timeDiff/(long)60);
			if (hours < 10)
				timeDiffString = hours.toString();
			else
				timeDiffString = "10+";
		}
		return timeDiffString; 
	}
}
