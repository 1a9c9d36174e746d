package com.ellefen.cloud.adapter.schematool;

/**
 * One histogram bin. Column.addValue increments count, and getMaxDisplayLength reads the
 * largest maxDisplayLength.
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

  public int maxDisplayLength;
  public int upperBound;
  
  public int getMaxDisplayLength()
  {
  	return maxDisplayLength;
  }
}
