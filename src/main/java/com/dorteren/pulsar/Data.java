/*
 * Keeps one measurement document in memory and stores it as an XML file plus, when the SQLite JDBC
 * driver loads, a side database whose table R holds sample signals as checksummed hex text keyed
 * by record id. Data owns five item lists, a material list and a description, and create, load,
 * save and close move them between memory and the two files. Items and lists are inner classes, so
 * each item uses its owning Data's connection, availability flag and record id counter. Ids of
 * rows behind committed new items are tracked so close can delete rows that were never saved.
 */
package com.dorteren.pulsar;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A Data instance is one open document: its lists start empty and stay bound to it, and its
 * connection is opened only by create or load.
 */
class Data
{
/**
 * Row id in table R; -1 marks no row.
 */
public static class DbRecord
  {
  public int id=-1;
  }

/**
 * Ordered set of row ids: add skips negatives and duplicates, while addItem appends as given. Data
 * keeps two of these to batch row deletions at save and close.
 */
public static class DbRecordList
  {
  private ArrayList<DbRecord> list=new ArrayList<DbRecord>();

  public int getCount()
    {
    return list.size();
    }

  public DbRecord getItem(int index)
    {
    return list.get(index);
    }

  public void addItem(DbRecord e)
    {
    list.add(e);
    }

  /**
   * The duplicate check is a linear scan, so each add costs O(n). Ids below zero are dropped
   * because -1 marks an item without a row. Example: adding 5, 5, -1, 7 leaves ids 5 and 7.
   */
  public void add(int recordId)
    {
    if (recordId<0) return;

    for (int i=getCount()-1;i>=0;i--)
      if (getItem(i).id==recordId) return;

    DbRecord item=new DbRecord();
    item.id=recordId;
    addItem(item);
    }

  public void remove(int index)
    {
    list.remove(index);
    }

  public void clear()
    {
    list.clear();
    }
  }

/**
 * Ordered by id alone, so two materials with equal ids compare as 0 whatever their name or
 * language.
 */
static public class Material implements Comparable<Material>
  {
  public int id;
  public String name;
  public String language;
  public boolean checked;

  public Material()
    {
    id=-1;
    name="";
    language="";
    checked=false;
    }

  public int compareTo(Material b)
    {
    if (b.id==id) return 0;
    // Ascending by id: this.id 3 against b.id 5 gives -1.
    return (b.id<id)? 1: -1;
    }
  }

/**
 * Inner class, so an item belongs to the Data that created it. date stays null until set, and
 * sort, find and XML writing all need it non-null.
 */
public class Item implements Comparable<Item>
  {
  public GregorianCalendar date;
  public int number;
  public int materialEng;
  public int materialRus;
  public float tOffset;
  public String comments;
  public Factors factors;
  public boolean newAdded;
  /**
   * Nullable code for the measurement length. Null leaves MEASURE_DURATION out of the XML and
   * counts as 1000 in getMeasureDurationInMcs.
   */
  public Integer measureDuration;

  /**
   * -1 marks a plain Item; each subclass returns a Global code instead.
   */
  public int getWhat()
    {
    return -1;
    }

  public Item()
    {
    date=null;
    number=0;
    materialEng=0;
    materialRus=0;
    tOffset=0;
    comments="";
    factors=null;
    newAdded=false;
    measureDuration=null;
    }

  /**
   * Orders by date, then by number, both ascending. Calendar after and before compare instants, so
   * two items at the same moment with numbers 2 and 1 sort 1 first. Throws if either date is null.
   */
  public int compareTo(Item b)
    {
    if (date.after(b.date)) return 1;
    if (date.before(b.date)) return -1;
    if (number>b.number) return 1;
    if (number<b.number) return -1;
    return 0;
    }

  /**
   * Base items own no database rows, so there is nothing to undo here; List.rollbackNewAdded still
   * removes them from the list.
   */
  public void rollbackNewAdded()
    {
    }

  /**
   * Only clears the flag; XItem also records its row ids.
   */
  public void commitNewAdded()
    {
    newAdded=false;
    }
  }

/**
 * The signal lives either in the private field or in row recordId of table R; recordId -1 means no
 * row yet.
 */
public class XItem extends Item
  {
  public int measureBaseL;
  public int measureMode;
  public int numberInSerie;
  public float x;
  public float t;
  public float v;
  public float w;
  public float heterogenous;
  public float k;
  public float firstLevelK;
  public float signalDeltaX;
  public float signalKY;
  /**
   * Sub-measurements; when this list is non-empty, rollback deletes their row ids rather than this
   * item's.
   */
  public XiList xiList;

  private short[] signal;
  /**
   * Row id in table R, -1 until setSignal inserts a row or the XML supplies RECORD_ID.
   */
  public int recordId;

  public XItem()
    {
    super();
    measureBaseL=0;
    measureMode=0;
    numberInSerie=0;
    x=0;
    t=0;
    v=0;
    w=0;
    heterogenous=0;
    k=0;
    firstLevelK=0;
    signalDeltaX=0;
    signalKY=0;
    signal=null;
    recordId=-1;
    xiList=new XiList();
    }

  /**
   * Removes a new item's rows at once, unlike close, which deletes only rows that were committed
   * and never saved. Nothing happens for items loaded from file or when no database is open.
   * Statement errors are swallowed, and the caller still removes the item.
   */
  public void rollbackNewAdded()
    {
    if (!newAdded) return;
    if (!binAvailable) return;

    StringBuffer query;

    // With xi items the DELETE lists their row ids, for example ids 4 and 9 give DELETE FROM R
    // WHERE ID IN (4,9); otherwise the item's own id is used.
    int numItems=xiList.getCount();
    if (numItems!=0)
      {
      //item with xi list
      query=new StringBuffer("DELETE FROM R WHERE ID IN (");
      for (int j=0;j<numItems;j++)
        {
        query.append(Integer.toString(xiList.getItem(j).recordId));
        // A comma goes between ids only, never after the last one.
        if (j+1!=numItems) query.append(",");
        }

      query.append(")");
      }
    else
      {
      //item with single signal
      if (recordId<0) return;

      query=new StringBuffer("DELETE FROM R WHERE ID IN (");
      query.append(Integer.toString(recordId));
      query.append(")");
      }

    try
      {
      Statement stmt=binConnection.createStatement();
      stmt.executeUpdate(query.toString());
      }
    catch(Exception e) {}
    }

  /**
   * Hands the item's row ids to addedRecordList, so close deletes them unless save runs first. The
   * newAdded check makes a second commit a no-op. DbRecordList.add drops -1 ids and repeats.
   */
  @Override public void commitNewAdded()
    {
    if (!newAdded) return;
    super.commitNewAdded();

    if (recordId>=0) addedRecordList.add(recordId);
    // Xi ids are added from last to first; this only affects the id order in the later DELETE.
    int lastIndex=xiList.getCount()-1;
    for (int j=lastIndex;j>=0;j--)
      addedRecordList.add(xiList.getItem(j).recordId);
    }

  /**
   * Prefers the database row when one exists and falls back to the field when the query fails or
   * finds no row. A row whose text fails the checksum yields null, not the field.
   */
  public short[] getSignal()
    {
    short[] v=signal;

    //if bin file available
    if (binAvailable && recordId>=0)
      {
      try
        {
        Statement stmt=binConnection.createStatement();
        ResultSet r=stmt.executeQuery("SELECT SIGNAL FROM R WHERE ID="+Integer.toString(recordId));

        if (r.next())
          {
          // The column holds formatSignal's hex text and is read back as a string, even though it
          // is declared BLOB.
          String s=r.getString("SIGNAL");
          v=parseSignal(s);
          }
        }
      catch (Exception e) {}
      }

    return v;
    }

  /**
   * With the bin file open, the signal goes only to the database and the field is left untouched.
   * It is kept in memory only when the bin file is unavailable, the statement fails or the update
   * finds no row.
   */
  public void setSignal(short[] v)
    {
    //if bin file available
    if (binAvailable)
      {
      if (recordId>=0)
        {
        //update signal for item previously created while load operation
        try
          {
          Statement stmt=binConnection.createStatement();
          // An update count of 0 means no row has that id, so control drops through and the signal
          // is kept in memory instead.
          if (stmt.executeUpdate("UPDATE R SET SIGNAL='"+formatSignal(v)+"' WHERE ID="+Integer.toString(recordId))>0) return;
          }
        catch (Exception e) {}
        }
      else
        {
        //create new record with signal
        recordId=nextRecordId++;
        // The id was taken before the insert and stays on the item even if the insert fails, so
        // the next call updates instead of inserting; that update finds no row and the signal stays
        // in memory.
        try
          {
          Statement stmt=binConnection.createStatement();
          stmt.executeUpdate("INSERT INTO R VALUES("+Integer.toString(recordId)+", '"+formatSignal(v)+"')");
          return;
          }
        catch (Exception e) {}
        }
      }

    signal=v;
    }
  }

/**
 * Differs from XItem only in getWhat; RList creates these while loading.
 */
public class RItem extends XItem
  {
  public RItem()
    {
    super();
    }

  public int getWhat()
    {
    return Global.R;
    }
  }

/**
 * Differs from XItem only in getWhat; RoList creates these while loading.
 */
public class RoItem extends XItem
  {
  public RoItem()
    {
    super();
    }

  public int getWhat()
    {
    return Global.RO;
    }
  }

/**
 * Differs from XItem only in getWhat; EList creates these while loading.
 */
public class EItem extends XItem
  {
  public EItem()
    {
    super();
    }

  public int getWhat()
    {
    return Global.E;
    }
  }

/**
 * Differs from XItem only in getWhat; CList creates these while loading.
 */
public class CItem extends XItem
  {
  public CItem()
    {
    super();
    }

  public int getWhat()
    {
    return Global.C;
    }
  }

/**
 * Holds its two signals only in memory and in the XML. Unlike XItem, it never reads or writes
 * table R, even though recordId1 and recordId2 are stored and saved.
 */
public class DefectItem extends Item
  {
  public int measureBaseL;
  public float t1;
  public float t2;
  public float deepOfCrack;
  public float k1;
  public float k2;
  public float firstLevelK1;
  public float firstLevelK2;
  public float signalDeltaX;
  public float signalKY;
  public int method;

  private short[] signal1;
  private short[] signal2;

  public int recordId1;
  public int recordId2;

  public DefectItem()
    {
    super();
    measureBaseL=0;
    t1=0;
    t2=0;
    deepOfCrack=0;
    method=0;
    k1=0;
    k2=0;
    firstLevelK1=0;
    firstLevelK2=0;
    signalDeltaX=0;
    signalKY=0;
    signal1=null;
    signal2=null;
    recordId1=-1;
    recordId2=-1;
    }

  public int getWhat()
    {
    return Global.DEFECT;
    }

  public short[] getSignal1()
    {
    return signal1;
    }

  public short[] getSignal2()
    {
    return signal2;
    }

  public void setSignal1(short[] v)
    {
    signal1=v;
    }

  public void setSignal2(short[] v)
    {
    signal2=v;
    }
  }

/**
 * Base for per-item coefficient sets written as a child element of an ITEM. The element name comes
 * from getRootName, and loadFromXml feeds each child element to assignFromXml, which subclasses
 * override. The base writes and reads nothing.
 */
static public class Factors
  {
  public void addToXml(Document doc,Element rootElement)
    {
    }

  public void loadFromXml(Element rootElement)
    {
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();

    for (int i=0;i<numElems;i++)
      {
      Node elem=lst.item(i);
      if (!(elem instanceof Element)) continue;

      assignFromXml((Element)elem);
      }
    }

  protected void assignFromXml(Element rootElement)
    {
    }

  /**
   * RoFactors, EFactors and CFactors keep this name, which is why RoList, EList and CList look for
   * FACTORS while RList looks for FACTORS1 and FACTORS2.
   */
  public String getRootName()
    {
    return "FACTORS";
    }
  };

static public class RFactors extends Factors
  {
  }

static public class RFactors1 extends RFactors
  {
  public float k;

  public RFactors1()
    {
    super();
    k=0;
    }

  public void addToXml(Document doc,Element rootElement)
    {
    addContents(doc,rootElement,"K",k);
    }

  public String getRootName()
    {
    return "FACTORS1";
    }

  /**
   * Reads one child such as a K element holding 1.5. Other names, empty elements and unparsable
   * numbers leave k unchanged.
   */
  protected void assignFromXml(Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("K")) k=parseFloat(data.trim());
      }
    catch (Exception e)
      {
      }
    }
  }

static public class RFactors2 extends RFactors
  {
  public float[] a;

  public RFactors2()
    {
    super();
    // Four coefficients written as A0 to A3. Both loops use a.length, so resizing the array
    // changes the written and the accepted element names together.
    a=new float[4];
    a[0]=0;
    a[1]=0;
    a[2]=0;
    a[3]=0;
    }

  public String getRootName()
    {
    return "FACTORS2";
    }

  public void addToXml(Document doc,Element rootElement)
    {
    int n=a.length;
    for (int i=0;i<n;i++)
      addContents(doc,rootElement,"A"+Integer.toString(i),a[i]);
    }

  protected void assignFromXml(Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      int n=a.length;
      // Each child name is matched against every A index; a name such as A7 matches none and is
      // ignored.
      for (int i=0;i<n;i++)
        if (name.equals("A"+Integer.toString(i))) a[i]=parseFloat(data.trim());
      }
    catch (Exception e)
      {
      }
    }
  }

static public class RoFactors extends Factors
  {
  public float[] b;

  public RoFactors()
    {
    super();
    // Three coefficients written as B0 to B2 and read back by name in assignFromXml.
    b=new float[3];
    b[0]=0;
    b[1]=0;
    b[2]=0;
    }

  public void addToXml(Document doc,Element rootElement)
    {
    int n=b.length;
    for (int i=0;i<n;i++)
      addContents(doc,rootElement,"B"+Integer.toString(i),b[i]);
    }

  protected void assignFromXml(Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      int n=b.length;
      for (int i=0;i<n;i++)
        if (name.equals("B"+Integer.toString(i))) b[i]=parseFloat(data.trim());
      }
    catch (Exception e)
      {
      }
    }
  }

static public class EFactors extends Factors
  {
  public float gamma;
  public float phi;

  public EFactors()
    {
    super();
    gamma=0;
    phi=0;
    }

  public void addToXml(Document doc,Element rootElement)
    {
    addContents(doc,rootElement,"GAMMA",gamma);
    addContents(doc,rootElement,"PHI",phi);
    }

  /**
   * GAMMA and PHI are read independently, so a bad value for one leaves the other as loaded.
   */
  protected void assignFromXml(Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("GAMMA")) gamma=parseFloat(data.trim());
      else if (name.equals("PHI")) phi=parseFloat(data.trim());
      }
    catch (Exception e)
      {
      }
    }
  }

static public class CFactors extends Factors
  {
  public float k;

  public CFactors()
    {
    super();
    k=0;
    }

  public void addToXml(Document doc,Element rootElement)
    {
    addContents(doc,rootElement,"K",k);
    }

  /**
   * Same rules as RFactors1: only K is read, and failures leave k at its current value.
   */
  protected void assignFromXml(Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("K")) k=parseFloat(data.trim());
      }
    catch (Exception e)
      {
      }
    }
  }

static public class DefectFactors extends Factors
  {
  }

/**
 * Inner list shared by the five data lists. Subclasses supply the section element in addToXml,
 * extra fields in addItemToXml and assignItemFromXml, and the item type in createItem.
 */
public class List
  {
  private ArrayList<Item> list=new ArrayList<Item>();

  public int getCount()
    {
    return list.size();
    }

  public void add(Item elem)
    {
    list.add(elem);
    }

  public void remove(int index)
    {
    list.remove(index);
    }

  /**
   * Item does not override equals, so this removes the first entry that holds the same object.
   */
  public void remove(Object elem)
    {
    list.remove(elem);
    }

  public Item getItem(int index)
    {
    return list.get(index);
    }

  public void clear()
    {
    list.clear();
    }

  public void exchange(int i,int j)
    {
    Item b=list.get(i);
    list.set(i,list.get(j));
    list.set(j,b);
    }

  /**
   * Matches the exact millisecond instant of the date and returns the first index, or -1. An item
   * with a null date makes it throw.
   */
  public int find(GregorianCalendar date)
    {
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      if (list.get(i).date.getTime().compareTo(date.getTime())==0) return i;

    return -1;
    }

  /**
   * Like find(date), but also requires the number. Calendar.compareTo also compares instants, so
   * the time zones of the two calendars do not matter.
   */
  public int find(GregorianCalendar date,int number)
    {
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Item item=list.get(i);
      if (item.number==number && item.date.compareTo(date)==0) return i;
      }

    return -1;
    }

  /**
   * Exchange sort with O(n squared) comparisons: position i swaps with any later smaller item, and
   * getItem(i) is read anew each time, so the new holder of i is the one compared. Example: order
   * 3,1,2 becomes 1,3,2 at the first swap, then 1,2,3 on the second pass.
   */
  public void sort()
    {
    int numItems=getCount();
    for (int i=0;i<numItems-1;i++)
      for (int j=i+1;j<numItems;j++)
        if (getItem(i).compareTo(getItem(j))>0) exchange(i,j);
    }

  /**
   * Walks backwards so removing index i leaves the indexes still to visit unchanged. Each new item
   * deletes its own rows before it leaves the list.
   */
  public void rollbackNewAdded()
    {
    for (int i=getCount()-1;i>=0;i--)
      {
      Item item=getItem(i);
      if (item.newAdded)
        {
        item.rollbackNewAdded();
        remove(i);
        }
      }
    }

  /**
   * Visits every item, new or not. XItem ignores items whose flag is already clear, and the base
   * only clears the flag.
   */
  public void commitNewAdded()
    {
    for (int i=getCount()-1;i>=0;i--)
      {
      Item item=getItem(i);
      item.commitNewAdded();
      }
    }

  /**
   * Empty here; each subclass wraps its items in its own section element.
   */
  public void addToXml(Document doc,Element rootElement)
    {
    }

  /**
   * Writes the fields every item shares, one child element per field. date must be non-null, and
   * measureDuration is left out when null. Reading matches by name, so the order here does not
   * matter on load.
   */
  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    Item item=getItem(index);
    addContents(doc,rootElement,"DATE",item.date);
    addContents(doc,rootElement,"NUMBER",item.number);
    addContents(doc,rootElement,"MATERIAL_ENG",item.materialEng);
    addContents(doc,rootElement,"MATERIAL_RUS",item.materialRus);
    addContents(doc,rootElement,"T_OFFSET",item.tOffset);
    addContents(doc,rootElement,"MEASURE_DURATION",item.measureDuration);
    addContents(doc,rootElement,"COMMENTS",item.comments);
    }

  public void loadFromXml(Element rootElement)
    {
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();

    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;

      Element elem=(Element)node;
      String name=elem.getNodeName();

      if (name.equals("ITEM")) loadItemFromXml(elem);
      }
    }

  /**
   * Builds the item with createItem, so each list gets its own item class, and keeps it only when
   * a DATE element parsed, because sort and find need a date.
   */
  protected void loadItemFromXml(Element rootElement)
    {
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();
    Item e=createItem();

    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;
      assignItemFromXml(e,(Element)node);
      }

    if (e.date!=null) add(e);
    }

  /**
   * Reads one field element. The cast to Text runs before the try, so the first child must be text
   * or absent. Parse errors inside the try are swallowed and leave the field's default. COMMENTS
   * keeps its surrounding whitespace; every other value is trimmed.
   */
  protected void assignItemFromXml(Item e,Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("DATE")) e.date=parseDate(data.trim());
      else if (name.equals("NUMBER")) e.number=parseInt(data.trim());
      else if (name.equals("MATERIAL_ENG")) e.materialEng=parseInt(data.trim());
      else if (name.equals("MATERIAL_RUS")) e.materialRus=parseInt(data.trim());
      else if (name.equals("T_OFFSET")) e.tOffset=parseFloat(data.trim());
      else if (name.equals("MEASURE_DURATION")) e.measureDuration=new Integer(parseInt(data.trim()));
      else if (name.equals("COMMENTS")) e.comments=data;
      }
    catch (Exception exc)
      {
      }
    }

  /**
   * Factory hook for loadItemFromXml; a plain List yields base items.
   */
  protected Item createItem()
    {
    return new Item();
    }
  }

/**
 * Adds XItem's measured values, signal, factors and xi sub-items to the shared item format. Items
 * must be XItem or a subclass, or the casts fail.
 */
public class XList extends List
  {
  public XList()
    {
    super();
    }

  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);

    XItem item=(XItem)getItem(index);
    Element elem=null;

    addContents(doc,rootElement,"MEASURE_BASE_L",item.measureBaseL);
    addContents(doc,rootElement,"MEASURE_MODE",item.measureMode);
    addContents(doc,rootElement,"NUMBER_IN_SERIE",item.numberInSerie);
    addContents(doc,rootElement,"T",item.t);
    addContents(doc,rootElement,"V",item.v);
    addContents(doc,rootElement,"X",item.x);
    addContents(doc,rootElement,"W",item.w);
    addContents(doc,rootElement,"HETEROGENOUS",item.heterogenous);
    addContents(doc,rootElement,"K",item.k);
    addContents(doc,rootElement,"FIRST_LEVEL_K",item.firstLevelK);
    addContents(doc,rootElement,"RECORD_ID",item.recordId);
    // Only the in-memory field is written. A signal stored in table R appears in the file just as
    // RECORD_ID, and getSignal finds it again through that id.
    if (item.signal!=null) addContents(doc,rootElement,"SIGNAL",formatSignal(item.signal));
    addContents(doc,rootElement,"SIGNAL_DELTA_X",item.signalDeltaX);
    addContents(doc,rootElement,"SIGNAL_K_Y",item.signalKY);

    // Factors go in an element named by getRootName. The leading newline text node makes the
    // element's first child text, which the reading side's Text cast and null checks need.
    if (item.factors!=null)
      {
      elem=doc.createElement(item.factors.getRootName());
      elem.appendChild(doc.createTextNode("\n"));
      item.factors.addToXml(doc,elem);
      rootElement.appendChild(elem);
      rootElement.appendChild(doc.createTextNode("\n"));
      }

    // XI is written even for an empty xi list, so every saved item carries one.
    elem=doc.createElement("XI");
    elem.appendChild(doc.createTextNode("\n"));
    item.xiList.addToXml(doc,elem);
    rootElement.appendChild(elem);
    rootElement.appendChild(doc.createTextNode("\n"));
    }

  protected Item createItem()
    {
    return new XItem();
    }

  /**
   * Handles XItem fields and passes other names down to List, and XI is read as a nested list
   * through xiList. Subclasses call this first and then look for their factors element, which both
   * this method and List ignore.
   */
  protected void assignItemFromXml(Item i,Element rootElement)
    {
    XItem e=(XItem)i;
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("MEASURE_BASE_L")) e.measureBaseL=parseInt(data.trim());
      else if (name.equals("MEASURE_MODE")) e.measureMode=parseInt(data.trim());
      else if (name.equals("NUMBER_IN_SERIE")) e.numberInSerie=parseInt(data.trim());
      else if (name.equals("T")) e.t=parseFloat(data.trim());
      else if (name.equals("V")) e.v=parseFloat(data.trim());
      else if (name.equals("X")) e.x=parseFloat(data.trim());
      else if (name.equals("W")) e.w=parseFloat(data.trim());
      else if (name.equals("HETEROGENOUS")) e.heterogenous=parseFloat(data.trim());
      else if (name.equals("K")) e.k=parseFloat(data.trim());
      else if (name.equals("FIRST_LEVEL_K")) e.firstLevelK=parseFloat(data.trim());
      else if (name.equals("RECORD_ID")) e.recordId=parseInt(data.trim());
      else if (name.equals("SIGNAL")) e.signal=parseSignal(data.trim());
      else if (name.equals("SIGNAL_DELTA_X")) e.signalDeltaX=parseFloat(data.trim());
      else if (name.equals("SIGNAL_K_Y")) e.signalKY=parseFloat(data.trim());
      else if (name.equals("XI")) e.xiList.loadFromXml(rootElement);
      else super.assignItemFromXml(i,rootElement);
      }
    catch (Exception exc)
      {
      }
    }
  }

/**
 * Sub-measurements of one XItem, written as ITEM elements inside XI and read back in the same
 * shape.
 */
public class XiList
  {
  private ArrayList<XiItem> list=new ArrayList<XiItem>();

  public void clear()
    {
    list.clear();
    }

  public void add(XiItem item)
    {
    list.add(item);
    }

  public int getCount()
    {
    return list.size();
    }

  public void remove(int index)
    {
    list.remove(index);
    }

  public XiItem getItem(int index)
    {
    return list.get(index);
    }

  /**
   * Largest x among the xi items, 0 when the list is empty; for example x values 2.5, 7 and 4 give
   * 7.
   */
  public float getMaxX()
    {
    int numItems=getCount();
    if (numItems==0) return 0.0f;

    float maxX=getItem(0).x;
    for (int i=1;i<numItems;i++)
      {
      float x=getItem(i).x;
      if (x>maxX) maxX=x;
      }

    return maxX;
    }

  /**
   * Writes one ITEM element per xi item, with a newline text node at its start and one after it,
   * so the file gets a line per element.
   */
  public void addToXml(Document doc,Element rootElement)
    {
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element elem=doc.createElement("ITEM");
      rootElement.appendChild(elem);
      elem.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,elem,i);
      rootElement.appendChild(doc.createTextNode("\n"));
      }
    }

  public void addItemToXml(Document doc,Element rootElement,int index)
    {
    XiItem item=getItem(index);
    addContents(doc,rootElement,"T",item.t);
    addContents(doc,rootElement,"V",item.v);
    addContents(doc,rootElement,"X",item.x);
    addContents(doc,rootElement,"K",item.k);
    addContents(doc,rootElement,"FIRST_LEVEL_K",item.firstLevelK);
    addContents(doc,rootElement,"REJECTED",item.rejected);
    addContents(doc,rootElement,"RECORD_ID",item.recordId);
    // As in XList, only the in-memory signal is written; a signal stored in a row travels by
    // RECORD_ID.
    if (item.signal!=null) addContents(doc,rootElement,"SIGNAL",formatSignal(item.signal));
    }

  /**
   * Every ITEM becomes an XiItem and no field is required, unlike List, which drops items without
   * a date.
   */
  public void loadFromXml(Element rootElement)
    {
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();

    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;
      Element elem=(Element)node;
      String nodeName=node.getNodeName();

      if (nodeName.equals("ITEM"))
        {
        XiItem xi=loadItemFromXml(elem);
        add(xi);
        }
      }
    }

  protected XiItem loadItemFromXml(Element rootElement)
    {
    XiItem e=new XiItem();
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();
    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;
      assignItemFromXml(e,(Element)node);
      }

    return e;
    }

  /**
   * Same text-first-child rule as List.assignItemFromXml. REJECTED is true only for the text true
   * in any case.
   */
  protected void assignItemFromXml(XiItem e,Element rootElement)
    {
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    try
      {
      if (name.equals("T")) e.t=parseFloat(data.trim());
      else if (name.equals("V")) e.v=parseFloat(data.trim());
      else if (name.equals("X")) e.x=parseFloat(data.trim());
      else if (name.equals("K")) e.k=parseFloat(data.trim());
      else if (name.equals("FIRST_LEVEL_K")) e.firstLevelK=parseFloat(data.trim());
      else if (name.equals("REJECTED")) e.rejected=parseBool(data.trim());
      else if (name.equals("RECORD_ID")) e.recordId=parseInt(data.trim());
      else if (name.equals("SIGNAL")) e.signal=parseSignal(data.trim());
      }
    catch (Exception exc)
      {
      }
    }
  }

/**
 * Inner class like XItem, so its signal uses the owning Data's table R the same way: a row when
 * the database is open, otherwise the private field.
 */
public class XiItem
  {
  public float t;
  public float v;
  public float x;
  public float k;
  public float firstLevelK;
  public boolean rejected;

  private short[] signal;
  public int recordId;

  public XiItem()
    {
    t=0;
    v=0;
    x=0;
    k=0;
    firstLevelK=0;
    rejected=false;
    signal=null;
    recordId=-1;
    }

  /**
   * Same lookup as XItem.getSignal: the row wins when present, and the field is the fallback.
   */
  public short[] getSignal()
    {
    short[] v=signal;

    //if bin file available
    if (binAvailable && recordId>=0)
      {
      try
        {
        Statement stmt=binConnection.createStatement();
        ResultSet r=stmt.executeQuery("SELECT SIGNAL FROM R WHERE ID="+Integer.toString(recordId));

        if (r.next())
          {
          String s=r.getString("SIGNAL");
          v=parseSignal(s);
          }
        }
      catch (Exception e) {}
      }

    return v;
    }

  /**
   * Same storage rules as XItem.setSignal: an existing id is updated, otherwise the next id is
   * taken and a row inserted. The field is set only when the database path does not return.
   */
  public void setSignal(short[] v)
    {
    //if bin file available
    if (binAvailable)
      {
      if (recordId>=0)
        {
        //update signal for item previously created while load operation
        try
          {
          Statement stmt=binConnection.createStatement();
          if (stmt.executeUpdate("UPDATE R SET SIGNAL='"+formatSignal(v)+"' WHERE ID="+Integer.toString(recordId))>0) return;
          }
        catch (Exception e) {}
        }
      else
        {
        //create new record with signal
        recordId=nextRecordId++;
        // As in XItem, the id stays assigned even if this insert fails.
        try
          {
          Statement stmt=binConnection.createStatement();
          stmt.executeUpdate("INSERT INTO R VALUES("+Integer.toString(recordId)+", '"+formatSignal(v)+"')");
          return;
          }
        catch (Exception e) {}
        }
      }

    signal=v;
    }
  }

/**
 * Section R of the file; its items are RItem and may carry RFactors1 or RFactors2.
 */
public class RList extends XList
  {
  public RList()
    {
    super();
    }

  /**
   * XList reads the plain fields first; a FACTORS1 or FACTORS2 element then replaces factors with
   * a new set read from its children. If both appear, the later one wins.
   */
  protected void assignItemFromXml(Item i,Element rootElement)
    {
    super.assignItemFromXml(i,rootElement);
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    if (name.equals("FACTORS1")) { i.factors=new RFactors1(); i.factors.loadFromXml(rootElement); return; }
    if (name.equals("FACTORS2")) { i.factors=new RFactors2(); i.factors.loadFromXml(rootElement); return; }
    }

  /**
   * Writes a newline, the R element holding one ITEM per item, and another newline, so each
   * section sits on its own lines in the saved file.
   */
  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));

    Element elem=doc.createElement("R");
    rootElement.appendChild(elem);

    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  /**
   * Adds nothing beyond XList.
   */
  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);
    }

  protected Item createItem()
    {
    return new RItem();
    }
  }

/**
 * Section RO; items are RoItem with RoFactors under the shared FACTORS name.
 */
public class RoList extends XList
  {
  public RoList()
    {
    super();
    }

  protected void assignItemFromXml(Item i,Element rootElement)
    {
    super.assignItemFromXml(i,rootElement);
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    if (name.equals("FACTORS")) { i.factors=new RoFactors(); i.factors.loadFromXml(rootElement); return; }
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));

    Element elem=doc.createElement("RO");
    rootElement.appendChild(elem);

    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);
    }

  protected Item createItem()
    {
    return new RoItem();
    }
  }

/**
 * Section E; items are EItem with EFactors read from FACTORS.
 */
public class EList extends XList
  {
  public EList()
    {
    super();
    }

  protected void assignItemFromXml(Item i,Element rootElement)
    {
    super.assignItemFromXml(i,rootElement);
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    if (name.equals("FACTORS")) { i.factors=new EFactors(); i.factors.loadFromXml(rootElement); return; }
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));

    Element elem=doc.createElement("E");
    rootElement.appendChild(elem);

    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);
    }

  protected Item createItem()
    {
    return new EItem();
    }
  }

/**
 * Section C; items are CItem with CFactors read from FACTORS.
 */
public class CList extends XList
  {
  public CList()
    {
    super();
    }

  protected void assignItemFromXml(Item i,Element rootElement)
    {
    super.assignItemFromXml(i,rootElement);
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;

    if (name.equals("FACTORS")) { i.factors=new CFactors(); i.factors.loadFromXml(rootElement); return; }
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));
    Element elem=doc.createElement("C");
    rootElement.appendChild(elem);
    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);
    }

  protected Item createItem()
    {
    return new CItem();
    }
  }

/**
 * Section DEFECT. It extends List directly, so its items have no xi list or factors and keep their
 * signals only in the XML.
 */
public class DefectList extends List
  {
  public DefectList()
    {
    super();
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));

    Element elem=doc.createElement("DEFECT");
    rootElement.appendChild(elem);

    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  /**
   * Writes both record ids and, when set, both signals as checksummed hex next to the shared
   * fields.
   */
  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    super.addItemToXml(doc,rootElement,index);
    DefectItem item=(DefectItem)getItem(index);
    addContents(doc,rootElement,"METHOD",item.method);
    addContents(doc,rootElement,"MEASURE_BASE_L",item.measureBaseL);
    addContents(doc,rootElement,"T1",item.t1);
    addContents(doc,rootElement,"T2",item.t2);
    addContents(doc,rootElement,"DEEP_OF_CRACK",item.deepOfCrack);
    addContents(doc,rootElement,"K1",item.k1);
    addContents(doc,rootElement,"K2",item.k2);
    addContents(doc,rootElement,"FIRST_LEVEL_K1",item.firstLevelK1);
    addContents(doc,rootElement,"FIRST_LEVEL_K2",item.firstLevelK2);
    addContents(doc,rootElement,"RECORD_ID1",item.recordId1);
    addContents(doc,rootElement,"RECORD_ID2",item.recordId2);
    if (item.signal1!=null) addContents(doc,rootElement,"SIGNAL1",formatSignal(item.signal1));
    if (item.signal2!=null) addContents(doc,rootElement,"SIGNAL2",formatSignal(item.signal2));
    addContents(doc,rootElement,"SIGNAL_DELTA_X",item.signalDeltaX);
    addContents(doc,rootElement,"SIGNAL_K_Y",item.signalKY);
    }

  protected Item createItem()
    {
    return new DefectItem();
    }

  /**
   * Trims once up front and passes unknown names to List. Unlike the XList chain, nothing here
   * creates factors.
   */
  protected void assignItemFromXml(Item i,Element rootElement)
    {
    DefectItem e=(DefectItem)i;
    String name=rootElement.getNodeName();
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;

    String data=textNode.getData();
    if (data==null) return;
    data=data.trim();

    try
      {
      if (name.equals("METHOD")) e.method=parseInt(data.trim());
      else if (name.equals("MEASURE_BASE_L")) e.measureBaseL=parseInt(data.trim());
      else if (name.equals("T1")) e.t1=parseFloat(data.trim());
      else if (name.equals("T2")) e.t2=parseFloat(data.trim());
      else if (name.equals("DEEP_OF_CRACK")) e.deepOfCrack=parseFloat(data.trim());
      else if (name.equals("K1")) e.k1=parseFloat(data.trim());
      else if (name.equals("K2")) e.k2=parseFloat(data.trim());
      else if (name.equals("FIRST_LEVEL_K1")) e.firstLevelK1=parseFloat(data.trim());
      else if (name.equals("FIRST_LEVEL_K2")) e.firstLevelK2=parseFloat(data.trim());
      else if (name.equals("RECORD_ID1")) e.recordId1=parseInt(data.trim());
      else if (name.equals("RECORD_ID2")) e.recordId2=parseInt(data.trim());
      else if (name.equals("SIGNAL1")) e.signal1=parseSignal(data.trim());
      else if (name.equals("SIGNAL2")) e.signal2=parseSignal(data.trim());
      else if (name.equals("SIGNAL_DELTA_X")) e.signalDeltaX=parseFloat(data.trim());
      else if (name.equals("SIGNAL_K_Y")) e.signalKY=parseFloat(data.trim());
      else super.assignItemFromXml(i,rootElement);
      }
    catch (Exception exc)
      {
      }
    }
  }

/**
 * Free text stored as the DESCRIPTION element.
 */
public class Description
  {
  public String text;

  public Description()
    {
    text="";
    }

  public void clear()
    {
    text="";
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));
    Element elem=doc.createElement("DESCRIPTION");
    rootElement.appendChild(elem);
    elem.appendChild(doc.createTextNode(text));
    rootElement.appendChild(doc.createTextNode("\n"));
    }

  /**
   * Appends rather than replaces, so it relies on clear having run first, as loadXmlFile does. Two
   * DESCRIPTION elements in one file are joined. Only the first child text node is read.
   */
  public void loadFromXml(Element rootElement)
    {
    Text textNode=(Text)rootElement.getFirstChild();
    if (textNode==null) return;
    if (textNode.getData()==null) return;

    text+=textNode.getData();
    }
  }

/**
 * Static nested, unlike the item lists. find(int) binary-searches, so ids must first be sorted
 * ascending, which sort and Data.sort do.
 */
static public class MaterialList
  {
  private ArrayList<Material> list=new ArrayList<Material>();

  public int getCount()
    {
    return list.size();
    }

  public void remove(int index)
    {
    list.remove(index);
    }

  public void add(Material e)
    {
    list.add(e);
    }

  public void clear()
    {
    list.clear();
    }

  public Material getItem(int index)
    {
    return list.get(index);
    }

  public void addToXml(Document doc,Element rootElement)
    {
    rootElement.appendChild(doc.createTextNode("\n"));

    Element elem=doc.createElement("MATERIAL");
    rootElement.appendChild(elem);

    elem.appendChild(doc.createTextNode("\n"));
    int numItems=getCount();

    for (int i=0;i<numItems;i++)
      {
      Element element=doc.createElement("ITEM");
      elem.appendChild(element);
      element.appendChild(doc.createTextNode("\n"));
      addItemToXml(doc,element,i);
      elem.appendChild(doc.createTextNode("\n"));
      }

    rootElement.appendChild(doc.createTextNode("\n"));
    }

  protected void addItemToXml(Document doc,Element rootElement,int index)
    {
    Material item=getItem(index);
    addContents(doc,rootElement,"ID",item.id);
    addContents(doc,rootElement,"NAME",item.name);
    addContents(doc,rootElement,"LANGUAGE",item.language);
    addContents(doc,rootElement,"CHECKED",item.checked);
    }

  public void loadFromXml(Element rootElement)
    {
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();

    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;
      Element elem=(Element)node;
      String nodeName=node.getNodeName();

      if (nodeName.equals("ITEM"))
        {
        Material item=loadItemFromXml(elem);
        add(item);
        }
      }
    }

  /**
   * Builds one Material. Missing or unparsable fields keep the defaults: id -1, empty name and
   * language, unchecked. Values are trimmed, and CHECKED is true only for the text true in any
   * case.
   */
  protected Material loadItemFromXml(Element rootElement)
    {
    Material item=new Material();
    NodeList lst=rootElement.getChildNodes();
    int numElems=lst.getLength();

    for (int i=0;i<numElems;i++)
      {
      Node node=lst.item(i);
      if (!(node instanceof Element)) continue;
      Element elem=(Element)node;
      String name=elem.getNodeName();
      Text textNode=(Text)elem.getFirstChild();
      if (textNode==null) continue;
      String data=textNode.getData().trim();

      try
        {
        if (name.equals("ID")) item.id=parseInt(data);
        else if (name.equals("NAME")) item.name=data;
        else if (name.equals("LANGUAGE")) item.language=data;
        else if (name.equals("CHECKED")) item.checked=parseBool(data);
        }
      catch (Exception e)
        {
        }
      }

    return item;
    }

  public void exchange(int i,int j)
    {
    Material b=list.get(i);
    list.set(i,list.get(j));
    list.set(j,b);
    }

  /**
   * Same exchange sort as List.sort, but it holds the item at i in im and updates it after each
   * swap so it always matches getItem(i). Example: ids 5,2,3 become 2,5,3, then the second pass
   * swaps 5 and 3, giving 2,3,5.
   */
  public void sort()
    {
    int numItems=getCount();
    for (int i=0;i<numItems-1;i++)
      {
      Material im=getItem(i);
      for (int j=i+1;j<numItems;j++)
        {
        Material jm=getItem(j);
        if (im.compareTo(jm)>0)
          {
          exchange(i,j);
          im=jm;
          }
        }
      }
    }

  /**
   * Binary search by id over a list sorted ascending; returns the index or -1, and on an unsorted
   * list it can miss ids that are present. Example: ids 2,3,5 searching 5: the middle index 1
   * holds 3, lo becomes 2, and index 2 matches.
   */
  public int find(int id)
    {
    int lo=0;
    int hi=getCount()-1;

    while (lo<=hi)
      {
      int i=(lo+hi)/2;
      Material mid=getItem(i);

      if (mid.id==id) return i;
      if (mid.id<id) lo=i+1;
      else hi=i-1;
      }

    return -1;
    }

  /**
   * Empty string when no material has the id.
   */
  public String getNameById(int id)
    {
    int index=find(id);
    if (index<0) return "";
    return getItem(index).name;
    }

  /**
   * Linear search, case-insensitive on both name and language; returns the first match or -1.
   */
  public int find(String name,String language)
    {
    for (int i=0;i<getCount();i++)
      if (getItem(i).name.compareToIgnoreCase(name)==0 && getItem(i).language.compareToIgnoreCase(language)==0) return i;

    return -1;
    }

  /**
   * Highest id present, -1 for an empty list; adding 1 gives an id no material has.
   */
  public int getLastId()
    {
    int maxId=-1;

    for (int i=0;i<getCount();i++)
      if (getItem(i).id>maxId) maxId=getItem(i).id;

    return maxId;
    }
  }

/**
 * Keeps the float's exact bits, so values such as -0 survive a round trip through
 * hexStringToFloat.
 */
static public String floatToHexString(float v)
  {
  return intToHexString(Float.floatToRawIntBits(v));
  }

/**
 * Writes the eight nibbles least significant first, so 0x12 becomes 21000000; hexStringToInt reads
 * them in the same reversed order. Letters are uppercase A to F.
 */
static public String intToHexString(int v)
  {
  StringBuffer s=new StringBuffer(8);

  for (int j=0;j<8;j++)
    {
    int c=v&0x0F;
    if (c<10) c=(int)'0'+c;
    else c=(int)'A'+c-10;

    s.append((char)c);
    v=v>>4;
    }

  return s.toString();
  }

/**
 * Four nibbles, low first: (short)0xAB gives BA00 and -1 gives FFFF. The arithmetic shift copies
 * the sign bit, but only four nibbles are taken, so negative values still come out exact.
 */
static public String shortToHexString(short v)
  {
  StringBuffer s=new StringBuffer(4);

  for (int j=0;j<4;j++)
    {
    int c=v&0x0F;
    if (c<10) c=(int)'0'+c;
    else c=(int)'A'+c-10;

    s.append((char)c);
    v=(short)(v>>4);
    }

  return s.toString();
  }

static public float hexStringToFloat(String s)
  {
  return Float.intBitsToFloat(hexStringToInt(s));
  }

/**
 * Inverse of intToHexString: it reads from the last character, so the first character ends up as
 * the lowest nibble. It needs at least eight characters from 0 to 9 or uppercase A to F, and does
 * not check them.
 */
static public int hexStringToInt(String s)
  {
  int v=0;

  for (int j=0;j<8;j++)
    {
    char c=s.charAt(7-j);
    if (c<='9') c=(char)(c-'0');
    else c=(char)(c-'A'+10);

    v=v<<4; v|=(int)c;
    }

  return v;
  }

/**
 * Four-character counterpart of hexStringToInt; for example BA00 gives 0x00AB.
 */
static public short hexStringToShort(String s)
  {
  short v=0;

  for (int j=0;j<4;j++)
    {
    char c=s.charAt(3-j);
    if (c<='9') c=(char)(c-'0');
    else c=(char)(c-'A'+10);

    v=(short)(v<<4); v|=(short)c;
    }

  return v;
  }

/**
 * The last eight characters must equal intToHexString of the sum of all earlier character codes,
 * and strings under eight characters fail. The comparison is textual, so the stored checksum must
 * use uppercase letters.
 */
static public boolean checkCheckSum(String s)
  {
  int len=s.length();
  if (len<8) return false;

  //calc check sum
  int checkSum=0;
  for (int i=0;i<len-8;i++) checkSum+=s.charAt(i);

  //check as strings
  if (s.substring(len-8).compareTo(intToHexString(checkSum))==0) return true;
  return false;
  }

/**
 * Plain sum of character codes; overflow wraps, and checkCheckSum wraps the same way.
 */
static public int calcCheckSum(String s)
  {
  int checkSum=0;
  int len=s.length();
  for (int i=0;i<len;i++) checkSum+=s.charAt(i);

  return checkSum;
  }

/**
 * Keeps only 0 to 9 and uppercase A to F, dropping newlines, spaces and lowercase letters, so hex
 * text split over lines in the XML still parses.
 */
static public String cleanHexString(String s)
  {
  int len=s.length();
  StringBuffer clean=new StringBuffer(len);

  for (int i=0;i<len;i++)
    {
    char c=s.charAt(i);
    if (('0'<=c && c<='9') || ('A'<=c && c<='F')) clean.append(c);
    }

  return clean.toString();
  }

/**
 * Each field becomes its own element followed by a newline text node; the other overloads only
 * format the value.
 */
static protected void addContents(Document doc,Element rootElement,String name,String value)
  {
  Element elem=doc.createElement(name);
  elem.appendChild(doc.createTextNode(value));
  rootElement.appendChild(elem);
  rootElement.appendChild(doc.createTextNode("\n"));
  }

static protected void addContents(Document doc,Element rootElement,String name,int value)
  {
  addContents(doc,rootElement,name,Integer.toString(value));
  }

static protected void addContents(Document doc,Element rootElement,String name,float value)
  {
  addContents(doc,rootElement,name,Float.toString(value));
  }

static protected void addContents(Document doc,Element rootElement,String name,boolean value)
  {
  addContents(doc,rootElement,name,Boolean.toString(value));
  }

/**
 * Long date with medium time in English. This includes seconds but not milliseconds, so reading
 * back through parseDate drops the milliseconds.
 */
static protected void addContents(Document doc,Element rootElement,String name,GregorianCalendar value)
  {
  DateFormat df=DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH);
  addContents(doc,rootElement,name,df.format(value.getTime()));
  }

/**
 * A null Integer writes nothing, which is how an unset measureDuration stays out of the file.
 */
static protected void addContents(Document doc,Element rootElement,String name,Integer value)
  {
  if (value==null) return;
  addContents(doc,rootElement,name,value.intValue());
  }

/**
 * Must use the same DateFormat as the GregorianCalendar overload of addContents. Text in another
 * format throws ParseException, which callers swallow, leaving date null. The result uses the
 * default time zone.
 */
static protected GregorianCalendar parseDate(String data) throws Exception
  {
  DateFormat df=DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH);
  Date d=df.parse(data);

  GregorianCalendar c=new GregorianCalendar();
  c.setTime(d);

  return c;
  }

/**
 * True for true in any case; everything else, including 1 or yes, is false.
 */
static protected boolean parseBool(String data)
  {
  return (data.equalsIgnoreCase("true"))? true: false;
  }

static protected int parseInt(String data)
  {
  return Integer.parseInt(data);
  }

static protected float parseFloat(String data)
  {
  return Float.parseFloat(data);
  }

/**
 * Strips a trailing .xml in any case and then appends .xml, so run and run.XML both give run.xml.
 */
static public String getXmlFileName(String fileName)
  {
  String s=fileName;
  if (s.toLowerCase().endsWith(".xml")) s=s.substring(0,s.length()-4);
  s=s+".xml";

  return s;
  }

/**
 * Same stem rule with .bin: run.xml gives run.bin, while run.dat gives run.dat.bin.
 */
static public String getBinFileName(String fileName)
  {
  String s=fileName;
  if (s.toLowerCase().endsWith(".xml")) s=s.substring(0,s.length()-4);
  s=s+".bin";

  return s;
  }

/**
 * Inverse of formatSignal: the hex is cleaned, the last eight characters are the checksum, and the
 * rest is read four characters per sample. Returns null for null input, for eight or fewer hex
 * characters (which includes a formatted empty signal) or on a checksum mismatch. Example:
 * 10001C000000 holds payload 1000 and checksum 1C000000 (sum 193), giving {1}.
 */
static public short[] parseSignal(String data)
  {
  int i;

  if (data==null) return null;
  data=cleanHexString(data);

  int len=data.length()-8;
  if (len<=0) return null;
  // Integer division drops a trailing partial group of one to three characters.
  len=len/4;

  if (!checkCheckSum(data)) return null;
  short[] signal=new short[len];

  for (i=0;i<len;i++)
    signal[i]=hexStringToShort(data.substring(i*4,(i+1)*4));

  return signal;
  }

/**
 * Four hex characters per sample, low nibble first, followed by the checksum of that hex text; a
 * null array is written like an empty one. Example: {1} gives 1000, whose character sum
 * 49+48*3=193 appends 1C000000.
 */
static public String formatSignal(short[] signal)
  {
  int i;

  int len=(signal!=null)? signal.length: 0;
  StringBuffer buf=new StringBuffer(len*4);

  for (i=0;i<len;i++) buf.append(shortToHexString(signal[i]));
  buf.append(intToHexString(calcCheckSum(buf.toString())));

  return buf.toString();
  }

/**
 * makeQuery passes each Item to accept; returning true keeps that item in the query.
 */
public interface Filterable
  {
  public boolean accept(Object o);
  }

/**
 * Maps measureDuration codes 0 to 4 to 1000, 3000, 5000, 10000 and 20000. A null item, a null code
 * or any other code gives 1000.
 */
static public int getMeasureDurationInMcs(Item item)
  {
  if (item==null) return 1000;
  if (item.measureDuration==null) return 1000;

  switch (item.measureDuration)
    {
    case 0: return 1000;
    case 1: return 3000;
    case 2: return 5000;
    case 3: return 10000;
    case 4: return 20000;
    }

  return 1000;
  }

/**
 * Static, so the driver class is looked up once per JVM; if the lookup fails, each new Data tries
 * again.
 */
private static boolean binDriverLoaded=false;
/**
 * True only after create or load opened the database; false means signals live in item fields.
 */
private boolean binAvailable=false;
/**
 * Opened by create or load and closed by close; every XItem and XiItem of this Data sends its SQL
 * through it.
 */
private Connection binConnection=null;

/**
 * Next row id to insert into R: 0 after create, MAX(ID)+1 after load. setSignal takes it and
 * increments it.
 */
public int nextRecordId;
private String fileName;

/**
 * Row ids of committed new items. close deletes these rows, and save forgets them so the rows
 * stay.
 */
public DbRecordList addedRecordList;
/**
 * Row ids to delete when save runs; cleared after a successful delete.
 */
public DbRecordList deletedRecordList;

public Description description;
public RList rList;
public RoList roList;
public EList eList;
public CList cList;
public DefectList defectList;
public MaterialList materialList;

/**
 * Starts with no file and no open database, so signals set before create or load stay in item
 * fields.
 */
public Data()
  {
  if (!binDriverLoaded)
    {
    try
      {
      Class.forName("org.sqlite.JDBC");
      binDriverLoaded=true;
      }
    catch (Exception e) {}
    }

  description=new Description();
  rList=new RList();
  roList=new RoList();
  eList=new EList();
  cList=new CList();
  defectList=new DefectList();
  materialList=new MaterialList();

  nextRecordId=0;
  fileName="";
  addedRecordList=new DbRecordList();
  deletedRecordList=new DbRecordList();
  }

/**
 * Empties the content only; the file name, record id counter, connection and both id lists are
 * kept.
 */
public void clear()
  {
  description.clear();
  rList.clear();
  roList.clear();
  eList.clear();
  cList.clear();
  defectList.clear();
  materialList.clear();
  }

/**
 * Sorts materials by id, which find(int) needs, and each item list by date and number.
 */
public void sort()
  {
  materialList.sort();
  rList.sort();
  roList.sort();
  eList.sort();
  cList.sort();
  defectList.sort();
  }

/**
 * Starts a new document: empties the content, creates the database if the driver loaded, then
 * writes an empty XML file. A failed database create only leaves binAvailable false, but a failed
 * XML write returns false even if the database was made.
 */
public boolean create(String fn)
  {
  clear();
  fileName=fn;

  String fnXml=getXmlFileName(fileName);
  String fnBin=getBinFileName(fileName);

  // binAvailable belongs to this Data instance; its items, also those a query shares, use bin
  // storage through it and binConnection.
  binAvailable=false;
  // Without the driver, binAvailable stays false and signals are kept in memory and the XML.
  if (binDriverLoaded) binAvailable=createBinFile(fnBin);

  if (!createXmlFile(fnXml)) return false;
  return true;
  }

/**
 * The XML is read first; if that fails, false is returned before binAvailable and the connection
 * are touched. A missing or unreadable .bin file still returns true, and signals are then limited
 * to what the XML holds.
 */
public boolean load(String fn)
  {
  clear();
  fileName=fn;

  if (!loadXmlFile(getXmlFileName(fileName))) return false;

  binAvailable=false;
  if (binDriverLoaded) binAvailable=loadBinFile(getBinFileName(fileName));
  return true;
  }

/**
 * Writes the XML, then deletes queued rows. A successful database step also clears
 * addedRecordList, so rows of committed items survive the next close.
 */
public boolean save()
  {
  if (!saveXmlFile(getXmlFileName(fileName))) return false;

  if (binAvailable) return saveBinFile(getBinFileName(fileName));
  return true;
  }

/**
 * Deletes the rows of committed but unsaved items before closing the database. The result reflects
 * only closeXmlFile, which always returns true.
 */
public boolean close()
  {
  if (binAvailable) closeBinFile();
  return closeXmlFile();
  }

/**
 * Opens or creates the file and makes table R. If the table already exists, the CREATE fails and
 * false is returned, so create does not reuse an old database. Only after success is the previous
 * connection closed and replaced and the id counter reset to 0.
 */
private boolean createBinFile(String fn)
  {
  Connection cnn=null;

  try
    {
    //create binary data file
    cnn=DriverManager.getConnection("jdbc:sqlite:"+fn);

    //create table and index
    Statement statement=cnn.createStatement();
    statement.executeUpdate("CREATE TABLE R (ID INT, SIGNAL BLOB, PRIMARY KEY(ID ASC))");

    //setup connection
    cnn.setAutoCommit(true);
    }
  catch (Exception e) { try { cnn.close(); } catch (Exception e2) {} return false; }

  // With no earlier connection, close throws NullPointerException, which is caught and ignored.
  try { binConnection.close(); } catch (Exception e) {}
  binConnection=cnn;
  nextRecordId=0;
  return true;
  }

private boolean createXmlFile(String fn)
  {
  return saveXmlFile(fn);
  }

/**
 * Closes any earlier connection first, so after a failure binConnection is null. An empty table R
 * gives MAX(ID) as NULL, which getInt reads as 0, so nextRecordId becomes 1.
 */
private boolean loadBinFile(String fn)
  {
  try { binConnection.close(); } catch (Exception e) {}
  binConnection=null;

  //if bin file exists
  File file=new File(fn);
  // A missing file returns false before any connection is made.
  if (!file.exists()) return false;

  Connection cnn=null;

  try
    {
    //open binary data file
    cnn=DriverManager.getConnection("jdbc:sqlite:"+fn);
    cnn.setAutoCommit(true);

    //detect maximum record id
    Statement stmt=cnn.createStatement();
    ResultSet r=stmt.executeQuery("SELECT MAX(ID) FROM R");
    if (r.next()) nextRecordId=r.getInt(1)+1;
    }
  catch (Exception e) { try { cnn.close(); } catch (Exception e2) {} return false; }

  binConnection=cnn;
  return true;
  }

/**
 * Clears the content, parses the file and takes the first element child of the document as root.
 * Only the four listed root names are accepted. Each known section element goes to its list and
 * other elements are ignored; a section that appears twice appends to the same list.
 */
public boolean loadXmlFile(String name)
  {
  clear();

  //create xml dom factory
  DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();

  //keep external entities out of parsing
  try
    {
    dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
    }
  catch (Exception e) {}

  //create dom builder
  DocumentBuilder db=null;
  try
    {
    db=dbf.newDocumentBuilder();
    }
  catch (Exception e)
    {
    return false;
    }

  //parse xml file
  Document doc=null;
  try
    {
    doc=db.parse(new File(name));
    }
  catch (Exception e)
    {
    return false;
    }

  //enumerate elements
  NodeList lst1=doc.getChildNodes();
  int numElems1=lst1.getLength();
  Element root=null;

  // Skips comments and processing instructions that come before the root element.
  for (int i=0;i<numElems1;i++)
    {
    Node n=lst1.item(i);
    if (!(n instanceof Element)) continue;

    root=(Element)n; break;
    }

  if (root==null) return false;
  String nodeName=root.getNodeName();
  // saveXmlFile writes PULSAR-1.3-1; the other three names are read with the same parsing code.
  if (!nodeName.equals("PULSAR-1.1") && !nodeName.equals("PULSAR-1.2") && !nodeName.equals("PULSAR-1.3") && !nodeName.equals("PULSAR-1.3-1")) return false;

  //enumerate elements
  NodeList lst2=root.getChildNodes();
  int numElems2=lst2.getLength();

  for (int i=0;i<numElems2;i++)
    {
    Node node=lst2.item(i);
    if (!(node instanceof Element)) continue;
    Element elem=(Element)node;
    String elemName;

    elemName=elem.getNodeName();
    if (elemName.equals("MATERIAL")) materialList.loadFromXml(elem);
    if (elemName.equals("DESCRIPTION")) description.loadFromXml(elem);

    if (elemName.equals("R")) rList.loadFromXml(elem);
    if (elemName.equals("RO")) roList.loadFromXml(elem);
    if (elemName.equals("E")) eList.loadFromXml(elem);
    if (elemName.equals("C")) cList.loadFromXml(elem);

    if (elemName.equals("DEFECT")) defectList.loadFromXml(elem);
    }

  return true;
  }

/**
 * Deletes the rows listed in deletedRecordList in one statement. On failure both lists are kept
 * and false is returned, so the next save retries. On success both lists are cleared, which keeps
 * committed rows from being deleted at close.
 */
private boolean saveBinFile(String fn)
  {
  boolean r=true;
  int numItems=deletedRecordList.getCount();
  if (numItems>0)
    {
    StringBuffer query=new StringBuffer("DELETE FROM R WHERE ID IN (");

    for (int j=0;j<numItems;j++)
      {
      query.append(Integer.toString(deletedRecordList.getItem(j).id));
      if (j+1!=numItems) query.append(",");
      }

    query.append(")");

    try
      {
      Statement stmt=binConnection.createStatement();
      stmt.executeUpdate(query.toString());
      }
    catch(Exception e) { r=false; }
    }

  if (!r) return false;
  deletedRecordList.clear();
  addedRecordList.clear();

  return true;
  }

/**
 * Builds a fresh DOM from the whole content and writes it over the file. Sections come in a fixed
 * order: description, materials, R, RO, E, C, DEFECT. Line breaks come from the newline text nodes
 * the writers add, not from the transformer. Any failure while opening or writing the stream
 * returns false.
 */
public boolean saveXmlFile(String name)
  {
  //create xml dom factory
  DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();

  //create dom builder
  DocumentBuilder db=null;
  try
    {
    db=dbf.newDocumentBuilder();
    }
  catch (Exception e)
    {
    return false;
    }

  //create document
  Document doc=db.newDocument();
  // The root name written here is one of those loadXmlFile accepts.
  Element rootElement=doc.createElement("PULSAR-1.3-1");
  doc.appendChild(rootElement);

  //add description
  description.addToXml(doc,rootElement);

  //add material list
  materialList.addToXml(doc,rootElement);

  //add data lists
  rList.addToXml(doc,rootElement);
  roList.addToXml(doc,rootElement);
  eList.addToXml(doc,rootElement);
  cList.addToXml(doc,rootElement);
  defectList.addToXml(doc,rootElement);

  //save document as xml file
  Transformer transformer=null;
  // try-with-resources closes the stream even when transform throws.
  try (FileOutputStream stream=new FileOutputStream(name))
    {
    transformer=TransformerFactory.newInstance().newTransformer();
    transformer.transform(new DOMSource(doc),new StreamResult(stream));
    }
  catch (Exception e)
    {
    return false;
    }

  return true;
  }

/**
 * Deletes the rows of committed new items that no save has confirmed. If the delete fails, false
 * is returned and the connection stays open with both lists intact; otherwise the lists are
 * cleared and the connection is closed and set to null.
 */
private boolean closeBinFile()
  {
  boolean r=true;
  int numItems=addedRecordList.getCount();
  if (numItems>0)
    {
    StringBuffer query=new StringBuffer("DELETE FROM R WHERE ID IN (");

    for (int j=0;j<numItems;j++)
      {
      query.append(Integer.toString(addedRecordList.getItem(j).id));
      if (j+1!=numItems) query.append(",");
      }

    query.append(")");

    try
      {
      Statement stmt=binConnection.createStatement();
      stmt.executeUpdate(query.toString());
      }
    catch(Exception e) { r=false; }
    }

  if (!r) return false;
  deletedRecordList.clear();
  addedRecordList.clear();
  try { binConnection.close(); } catch (Exception e) {}
  binConnection=null;

  return true;
  }

private boolean closeXmlFile()
  {
  return true;
  }

/**
 * Commits the new items of every item list; materials and the description have no pending state.
 */
public void commitNewAdded()
  {
  rList.commitNewAdded();
  roList.commitNewAdded();
  eList.commitNewAdded();
  cList.commitNewAdded();
  defectList.commitNewAdded();
  }

/**
 * Each list deletes the rows of its new items and removes those items; committed items are
 * untouched.
 */
public void rollbackNewAdded()
  {
  rList.rollbackNewAdded();
  roList.rollbackNewAdded();
  eList.rollbackNewAdded();
  cList.rollbackNewAdded();
  defectList.rollbackNewAdded();
  }

/**
 * Builds a second Data whose lists hold the same item objects as this one, filtered item by item;
 * a null filter keeps everything. All materials are copied by reference and the description object
 * is shared, so edits through the query change this document. The query's own database fields stay
 * unset.
 */
public Data makeQuery(Filterable filter)
  {
  Data q=new Data();
  q.description=description;

  int numItems;

  //r list
  numItems=rList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Item item=rList.getItem(i);
    boolean f=true;
    if (filter!=null) f=filter.accept(item);
    if (f) q.rList.add(item);
    }

  //ro list
  numItems=roList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Item item=roList.getItem(i);
    boolean f=true;
    if (filter!=null) f=filter.accept(item);
    if (f) q.roList.add(item);
    }

  //e list
  numItems=eList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Item item=eList.getItem(i);
    boolean f=true;
    if (filter!=null) f=filter.accept(item);
    if (f) q.eList.add(item);
    }

  //c list
  numItems=cList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Item item=cList.getItem(i);
    boolean f=true;
    if (filter!=null) f=filter.accept(item);
    if (f) q.cList.add(item);
    }

  //defect list
  numItems=defectList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Item item=defectList.getItem(i);
    boolean f=true;
    if (filter!=null) f=filter.accept(item);
    if (f) q.defectList.add(item);
    }

  //material list
  numItems=materialList.getCount();
  for (int i=0;i<numItems;i++)
    {
    Data.Material mtl=materialList.getItem(i);
    q.materialList.add(mtl);
    }

  return q;
  }

/**
 * Creating the XiItem here binds it to this Data, so its signal uses this document's database.
 */
public XiItem createXiItem()
  {
  return new XiItem();
  }
}
