package com.ellefen.cloud.adapter.schematool;

/**
 * One histogram bin. Column.addValue increments count, and getMaxCount reads total.
 */
public class Bucket 
{
	static  String revision = "$Revision: #2 $";

  private String label;
  protected int count;

  public void setLabel(String label)
  {
    this.label = label;
  }
  
  public String getLabel()
  {
    return this.label;
  }

  public int getCount()
  {
    return this.count;
  }

  public void setCount(int c)
  {
    count = c;
  }

  public int total;
  public int upperBound;
  
  public int getTotal()
  {
  	return total;
  }
}
