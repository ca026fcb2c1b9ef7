/*
 * Reads an XML property-list file from a path and turns it into collections of in-app item ids.
 * Each of the two public entry points opens the file, puts a pull parser on the root plist
 * element, and hands it to a recursive parser. That parser builds nested LinkedHashMap and Vector
 * objects that mirror dict and array elements. One parser keeps full string ids and the other
 * keeps only the text after the last dot. getInAppItemsIDsUsingParser then flattens that tree into
 * a product-to-subproducts map plus a sorted list of consumable ids. A parse error shows an alert
 * through the static activity given to setMainActivity, and any caught failure yields null.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class XmlService 
{
    public static final String TAG = XmlService.class.getSimpleName();

    @Inject 
    ApplicationService applicationService;
    @Inject
    RepositoryService repositoryService;
    
    /**
     * A null namespace lets parser.require match the element name without checking its namespace.
     */
    private static final String ns = null;
    /**
     * Owner context for the error dialog; it is set once through setMainActivity and shared by
     * every call, since all parsing methods are static.
     */
    private static Activity mainActivity = null;
    
    public static void setMainActivity(Activity mainActivity)
    {
    	XmlService.mainActivity = mainActivity;
    }
    
    @SuppressWarnings("unchecked")
	public static Vector<String> getRemoveAdsInAppItemsIDsUsingParser(String plistPath)
    {
    	Vector<String> $removeAdsItems = null;
    	FileInputStream fstream = null;
    	try {
    		// A null plistPath makes this constructor throw NullPointerException, which none of
    		// the catch blocks below handles; the finally block still logs the cause and finds
    		// fstream null.
    		fstream = new FileInputStream(plistPath);
    		XmlPullParser parser = Xml.newPullParser();
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	parser.setInput(fstream, null);
        	// Moves to the first start tag, which require then checks is plist; any other root
        	// raises XmlPullParserException.
        	parser.nextTag();
        	parser.require(XmlPullParser.START_TAG, ns, "plist");
        	// Returns the first dict directly under plist as a map, or null if there is none;
        	// string values keep their full ids on this path.
        	Map<String, Object> plistMap = (Map<String, Object>)parseRemoveAdsItems(parser, null, null);
        	if(plistMap != null) {
        		// RemoveAds is read as the array stored under that key; if the key is missing the
        		// result stays null.
        		$removeAdsItems = (Vector<String>) plistMap.get("RemoveAds");
        	}
        	
        	
    	} catch(FileNotFoundException e) {
    		//todo: write some spec test to check this one
    		Log.e(TAG, "caught FileNotFoundException with file: " + plistPath + "exception message: " + e.getMessage(), e);
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		showErrorMessage("Error parsing MKStoreKitConfigs.plist", "Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?");
    		Log.e(TAG, "caught XmlPullParserException with file " + plistPath + "exception message: " + e.getMessage(), e);
			e.printStackTrace();
        } catch (IOException e) {
        	Log.e(TAG, "caught IOException while trying to parse file: " + plistPath + "exception message: " + e.getMessage(), e);
        	e.printStackTrace();
        } finally { //close input stream
        	try {
    			if (plistPath == null) {
    				Log.e(TAG, "the resaon for the exception: plistPath is null");
    			}
        		if (fstream != null) {
        			fstream.close();
        		} else {
        			Log.e(TAG, "fstream is null");
        		}
			} catch (IOException e) {
				Log.e(TAG, "caught exception while trying to close inputStream" + e.getMessage(), e);
				e.printStackTrace();
			}
        }
    	// Null on any caught failure, when the root holds no dict, or when RemoveAds is absent.
    	return $removeAdsItems;
    }
    
    public static Pair<Map<String, Vector<String>>, Vector<String>> getInAppItemsIDsUsingParser(String plistPath)
    {
    	Pair<Map<String, Vector<String>>, Vector<String>> $itemsWithConsumables = null;
    	FileInputStream fstream = null;
    	try {
    		fstream = new FileInputStream(plistPath);
    		XmlPullParser parser = Xml.newPullParser();
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	parser.setInput(fstream, null);
        	parser.nextTag();
        	parser.require(XmlPullParser.START_TAG, ns, "plist");
        	// Builds the same tree as the remove-ads path, except that every string value is cut
        	// to its text after the last dot.
        	Map<String, Object> plistMap = (Map<String, Object>)parseItems(parser, null, null);
        	if(plistMap != null) {
        		//get items map:
        		Map<String, Vector<String>> itemsMap = new LinkedHashMap<String, Vector<String>>();
        		// Walks the whole tree except the Consumables dict; the empty parent means the
        		// first product found is not attached to any list.
        		getInAppItemsIDsUsingPlistMap(plistMap, itemsMap, "");
        		
        		// Only the keys of the Consumables dict are used and its values are ignored; the
        		// result is null if that dict is absent or empty.
        		Vector<String> consumablesItems = getInAppConsumablesItemsIDsUsingPlistMap(
        				plistMap.get("Consumables"));
        		
        		$itemsWithConsumables = new Pair<Map<String, Vector<String>>, Vector<String>>(
        				itemsMap, consumablesItems);
        	}
        	
        	
    	} catch(FileNotFoundException e) {
    		//todo: write some spec test to check this one
    		Log.e(TAG, "caught FileNotFoundException with file: " + plistPath + "exception message: " + e.getMessage(), e);
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		showErrorMessage("Error parsing MKStoreKitConfigs.plist", "Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?");
    		Log.e(TAG, "caught XmlPullParserException with file " + plistPath + "exception message: " + e.getMessage(), e);
			e.printStackTrace();
        } catch (IOException e) {
        	Log.e(TAG, "caught IOException while trying to parse file: " + plistPath + "exception message: " + e.getMessage(), e);
        	e.printStackTrace();
        } finally { //close input stream
        	try {
    			if (plistPath == null) {
    				Log.e(TAG, "the resaon for the exception: plistPath is null");
    			}
        		if (fstream != null) {
        			fstream.close();
        		} else {
        			Log.e(TAG, "fstream is null");
        		}
			} catch (IOException e) {
				Log.e(TAG, "caught exception while trying to close inputStream" + e.getMessage(), e);
				e.printStackTrace();
			}
        }
    	// Null on any caught failure or when the root holds no dict; otherwise the pair is built,
    	// though its consumables part may be null.
    	return $itemsWithConsumables;
    }

    /**
     * Collects the keys of a dict value and sorts them in natural String order, so keys gold and
     * coins give [coins, gold]; returns null rather than an empty vector for a null or empty map.
     */
    private static Vector<String> getInAppConsumablesItemsIDsUsingPlistMap(Object object) 
	{
    	Vector<String> $consumableItems = null;
    	if (object != null) {
    		@SuppressWarnings("unchecked")
			Map<String, Vector<String>> map = (Map<String, Vector<String>>) object;
    		if (!map.isEmpty()) {
				Set<String> keySet = map.keySet();
				$consumableItems = new Vector<String>();
				for (String key : keySet) {
					$consumableItems.add(key);
				}
				//sort the vector
				Collections.sort($consumableItems);
    		}
    	}
		return $consumableItems;
	}

	/**
	 * Flattens the parsed tree into itemsMap, where each product id maps to the ids that follow
	 * it. A string value becomes the new parent and is also appended to the previous parent's
	 * list. Strings inside an array are appended to the current parent and get empty lists of
	 * their own. Dicts, in an array or as a value, are walked recursively with the same parent.
	 * For example, {A: p1, B: p2} gives {p1: [p2], p2: []}. Keys whose value is null match no
	 * branch and are skipped.
	 */
	@SuppressWarnings("unchecked")
	private static void getInAppItemsIDsUsingPlistMap(Map<String, Object> plistMap, Map<String, Vector<String>> itemsMap, String parentProduct) 
	{
		Iterator<?> itMap = plistMap.entrySet().iterator();
		while (itMap.hasNext()) {
			Map.Entry<String, Object> pairs = (Map.Entry<String, Object>)itMap.next();
			if (pairs.getValue() instanceof String) { //all case
				// With an empty parent there is no earlier product, so this string only starts a
				// new list.
				if (!parentProduct.isEmpty()) {
					//save previous product (I assume the order of the products is the order of priority)
					Vector<String> subProducts = itemsMap.get(parentProduct);
					if (subProducts != null) { //we will get null only if the first product has no sub products
						subProducts.add((String)pairs.getValue());
					}
    			}
    			// parentProduct is a local copy, so a parent chosen inside a recursive call does
    			// not carry back to the caller's loop.
    			parentProduct = (String) pairs.getValue();
    			// A repeated product id replaces its earlier list with a fresh empty one.
    			itemsMap.put(parentProduct, new Vector<String>());
			} else if (pairs.getValue() instanceof Vector) { 
				//coming for the NoContent; nested maps are parsed recursively
				Vector<Object> vec = (Vector<Object>) pairs.getValue();
				Iterator<Object> itVec = vec.iterator();
				while (itVec.hasNext()) { 
					Object obj = itVec.next();
					if(obj instanceof String) { //coming from the NoContent array
						String product = (String) obj;
						// As above, a product listed twice loses the sub-products gathered under
						// its first entry.
						itemsMap.put(product, new Vector<String>());
						//save product to the parent product list
						Vector<String> subProducts = itemsMap.get(parentProduct);
						if (subProducts != null) { //we will get null only if the first product has no sub products
							subProducts.add(product);
						}
	    			} else if (obj instanceof Map) { //coming from the Case or Default
	    				// A nested dict inherits the current parent, so its first string value is
	    				// appended to that parent before becoming the parent inside that call.
	    				getInAppItemsIDsUsingPlistMap((Map<String, Object>) obj, itemsMap, parentProduct);
	    			} else { //error
	    				// junit's assertTrue(false) throws AssertionFailedError, an Error that the
	    				// public methods' catch blocks do not handle.
	    				Assert.assertTrue(false);
	    			}
				}
            } else if (pairs.getValue() instanceof Map && !pairs.getKey().equals("Consumables")) {
            	//call parser recursivcly. coming from the Default key of the plist
            	getInAppItemsIDsUsingPlistMap((Map<String, Object>) pairs.getValue(), itemsMap, parentProduct);
            }
		}
	}

	/**
	 * The title is always the fixed text below, so the header argument does not change it;
	 * mainActivity must already be set.
	 */
	private static void showErrorMessage(String header, String msg)
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mainActivity);
		dlgAlert.setMessage(msg);
		dlgAlert.setTitle("Error parsing MKStoreKitConfigs.plist");
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
	/**
	 * Reads the children of the current element until its END_TAG, creating a map for each dict
	 * and a vector for each array. key holds the last key text so the next value goes under it in
	 * the parent map, and it is null inside arrays, where values are appended. Each branch leaves
	 * the parser on the child's END_TAG, so the loop's next() moves past it and only the parent's
	 * own END_TAG ends the loop. Only the outermost call, whose parent is null, returns a value:
	 * the first dict it finds.
	 */
	@SuppressWarnings("unchecked")
	private static Object parseItems(XmlPullParser parser, Object parent, String key) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			int currEvent = parser.getEventType();
			if (currEvent != XmlPullParser.START_TAG) {
				// Text between tags, such as indentation, is ignored.
				continue;
			}
			String name = parser.getName();
			Object currObject = null;
			if (name.equals("dict")) {
				currObject = new LinkedHashMap<String, Object>();
				if(parent instanceof Map) {
					Map<String, Object> parentMap = (Map<String, Object>) parent;
					parentMap.put(key, currObject);
				}else if(parent instanceof Vector) {
					Vector<Object> parentVector = (Vector<Object>) parent;
					parentVector.add(currObject);
				}
				parseItems(parser, currObject, null);
				if(parent == null) {
					return currObject;
				}
			} else if (name.equals("key")) {
				// A key whose parent is not a dict, such as one directly under plist, fails this
				// assertion.
				Assert.assertTrue(parent instanceof Map);
				Map<String, Object> parentMap = (Map<String, Object>) parent;
				String keyBuffer = readElementName(parser, name);
				//put the key with no value in the parent
				parentMap.put(keyBuffer, null);
				//parse the child for the relevant value
				key  = keyBuffer; //pass the extracated key to the recursive call
			} else if (name.equals("array")) { 
				Assert.assertTrue(parent instanceof Map);
				Map<String, Object> parentMap = (Map<String, Object>) parent;
				//allocate childByKey and put it to parent
				currObject = new Vector<Object>();
				// The array is stored under the pending key and replaces the null placeholder put
				// there by the key branch.
				parentMap.put(key, currObject);
				// The array's children are parsed with a null key, so string values are appended
				// to the vector.
				parseItems(parser, currObject ,null);
			} else if (name.equals("string")) {
				String itemTextId = readElementName(parser, name);
				// For example, a.b.gold becomes gold, and an id with no dot is kept whole.
				String itemShortId = getItemSuffix(itemTextId);
				if(key != null) { //dict case
					Assert.assertTrue(parent instanceof Map);
					Map<String, Object> parentMap = (Map<String, Object>) parent;
					// key is not cleared afterwards; the next key element overwrites it.
					parentMap.put(key, itemShortId);
				} else { //vector case
					Assert.assertTrue(parent instanceof Vector);
					Vector<Object> parentVector = (Vector<Object>) parent;
					parentVector.add(itemShortId);
				}
			} else {
				// Tags other than dict, key, array and string, such as integer or true, are
				// skipped with their whole subtree, so their keys keep a null value.
				skip(parser);
			}
		}
		return null;
	}
	
	/**
	 * Performs the same walk as parseItems, but string values keep the full id instead of the text
	 * after the last dot.
	 */
	@SuppressWarnings("unchecked")
	private static Object parseRemoveAdsItems(XmlPullParser parser, Object parent, String key) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			int currEvent = parser.getEventType();
			if (currEvent != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			Object currObject = null;
			if (name.equals("dict")) {
				currObject = new LinkedHashMap<String, Object>();
				if(parent instanceof Map) {
					Map<String, Object> parentMap = (Map<String, Object>) parent;
					parentMap.put(key, currObject);
				}else if(parent instanceof Vector) {
					Vector<Object> parentVector = (Vector<Object>) parent;
					parentVector.add(currObject);
				}
				parseRemoveAdsItems(parser, currObject, null);
				if(parent == null) {
					return currObject;
				}
			} else if (name.equals("key")) {
				Assert.assertTrue(parent instanceof Map);
				Map<String, Object> parentMap = (Map<String, Object>) parent;
				String keyBuffer = readElementName(parser, name);
				//put the key with no value in the parent
				parentMap.put(keyBuffer, null);
				//parse the child for the relevant value
				key  = keyBuffer; //pass the extracated key to the recursive call
			} else if (name.equals("array")) { 
				Assert.assertTrue(parent instanceof Map);
				Map<String, Object> parentMap = (Map<String, Object>) parent;
				//allocate childByKey and put it to parent
				currObject = new Vector<Object>();
				parentMap.put(key, currObject);
				parseRemoveAdsItems(parser, currObject ,null);
			} else if (name.equals("string")) {
				String itemTextId = readElementName(parser, name);
				if(key != null) { //dict case
					Assert.assertTrue(parent instanceof Map);
					Map<String, Object> parentMap = (Map<String, Object>) parent;
					parentMap.put(key, itemTextId);
				} else { //vector case
					Assert.assertTrue(parent instanceof Vector);
					Vector<Object> parentVector = (Vector<Object>) parent;
					parentVector.add(itemTextId);
				}
			} else {
				skip(parser);
			}
		}
		return null;
	}

	/**
	 * lastIndexOf returns -1 when there is no dot, so substring starts at 0 and returns the whole
	 * id; a trailing dot gives an empty string.
	 */
	private static String getItemSuffix(String itemTextId) {
		int lastDotIndex = itemTextId.lastIndexOf(".");
		String itemShortId = itemTextId.substring(lastDotIndex+1, itemTextId.length());
		return itemShortId;
	}

	//read element with name <element>the name</element>
	private static String readElementName(XmlPullParser parser, String element) throws XmlPullParserException, IOException {
		// Requires the parser to be on the start tag, reads its text, then requires it to stop on
		// the matching end tag, leaving the parser there for the caller's loop.
		parser.require(XmlPullParser.START_TAG, ns, element);
		String field = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, element);
		return field;
	}

	// Extracts the text value of the current element.
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// An empty element yields END_TAG here, so the result stays empty and the parser already
		// sits on that END_TAG.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Moves from the text to the element's END_TAG, which readElementName then checks.
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Consumes the current element and everything inside it by counting nested tags; for
	 * <a><b/></a> the depth goes 1, 2, 1, 0 and the parser stops on the end tag of a.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The depth count assumes it starts on an open tag, so any other position throws.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}
