/*
 * Reads VPLM Project Template business objects through parameterized MQL commands and parses their
 * pipe-separated dump output into lists and maps. getProjectTemplates lists every template name,
 * and getProjectTemplateInfos returns one template's Family, Visibility and Solution attributes.
 * getAllTemplatesFromFamilyVisibility combines a family with the visibilities allowed by
 * getUpdatableTemplateList to find matching template names. MQL failures are printed and
 * swallowed, so callers get an empty or partial result instead of an exception.
 */
package com.lanvebex.vplmposadminservices.model;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.StringList;

public class PLMProjectTemplate
{
	
	public StringList getProjectTemplates(Context ctx)
	{
	
		// $1 to $6 come from the array in order: type, name and revision wildcards, the policy
		// filter, the selected name, and "|" as the dump separator.
		String strQuery = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
        StringList projectTemplateList = new StringList();
		
		try
		{
	        // execute mql command
	        String strDump = MqlUtil.mqlCommand(ctx, strQuery, new String[] {"VPLM Project Template" , "*", "*", "policy == 'VPLM Project Template'", "name", "|"} );
	        StringTokenizer st = new StringTokenizer(strDump, "\n");
	        
	        while (st.hasMoreTokens())
	        {
			    String strTokenElement = st.nextToken();
			    // The selected name is the last field on each line, so the text after the last "|"
			    // is kept; for example, "VPLM Project Template|T1|-|T1" gives "T1".
			    String strTokenName = strTokenElement.substring(strTokenElement.lastIndexOf("|") +1, strTokenElement.length());
			    projectTemplateList.addElement(strTokenName);
	         }
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		return  projectTemplateList;
	}
	
	public Map getProjectTemplateInfos(Context ctx, String strName)
	{
		Map infosMap = new HashMap();
		// A null or empty name returns an empty map without running any query.
		if(strName == null || strName.length()==0) return infosMap;
	
		String strQuery = "print bus $1 $2 $3 select $4 $5 $6 dump $7";
		try
		{
	        // execute mql command
	        String strInfos = MqlUtil.mqlCommand(ctx, strQuery, new String[] {"VPLM Project Template" , strName, "-", "attribute[Family]", "attribute[Visibility]", "attribute[Solution]", "|"} );
	        // The dump reads Family|Visibility|Solution: the first "|" ends Family and the last
	        // begins Solution, so "F1|Public|S1" maps to F1, Public and S1. Without any "|",
	        // indexOf returns -1, substring throws, and the handler leaves the map empty.
	        infosMap.put("Family",strInfos.substring(0, strInfos.indexOf("|")));
	        infosMap.put("Visibility",strInfos.substring(strInfos.indexOf("|")+1, strInfos.lastIndexOf("|")));
	        infosMap.put("Solution",strInfos.substring(strInfos.lastIndexOf("|")+1, strInfos.length()));
        }
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		  	
		return infosMap;
	}
	
	public StringList getUpdatableTemplateList(String strSrcVisibility)
	{	
		StringList strList = new StringList();

		// Returns the source visibility plus each wider one in the order Private, Protected,
		// Public; any other value, including a different case, gives an empty list, and null
		// throws NullPointerException.
		if (strSrcVisibility.equals("Private"))
		{
		    strList.addElement("Private");
		    strList.addElement("Protected");
		    strList.addElement("Public");
		}

		if (strSrcVisibility.equals("Protected"))
		{
		    strList.addElement("Protected");
		    strList.addElement("Public");
		}
		
		if (strSrcVisibility.equals("Public"))
		{
		    strList.addElement("Public");
        }
		
		return strList;	
	}
	
	public StringList getAllTemplatesFromFamilyVisibility(Context ctx, String strSrcFamily, String strSrcVisibility)
	{
	        StringList strVisibilityList = getUpdatableTemplateList(strSrcVisibility);
	   
	        StringList strTemplateList = new StringList();
	        String strTemplate = "";
	        // The family is compared as a quoted literal in the where clause
	        if (strSrcFamily != null && strSrcFamily.indexOf('\'') >= 0)
	        {
	              // A family containing a single quote returns an empty list without running any
	              // query.
	              return strTemplateList;
	        }
	        try
	        {
	              String strQuery = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
	       
	              for(int i = 0; i < strVisibilityList.size(); i++)
	              {
	            	  // Runs one query per allowed visibility; for example, Protected runs two,
	            	  // for Protected and then Public, and names are appended in that order.
	            	  strTemplate = MqlUtil.mqlCommand(ctx, strQuery, new String[] {"VPLM Project Template" , "*", "*", "attribute[Family] match '" + strSrcFamily + "' && attribute[Visibility] match '" + strVisibilityList.get(i) + "'", "name", "|"} );
	                	// Empty result => no template for this visibility
	                	if(!strTemplate.equals(""))
	                	{
	                		// one line per template; its name is the selected value after the last "|"
	                		StringTokenizer st = new StringTokenizer(strTemplate, "\n");
	                		while (st.hasMoreTokens())
	                		{
	                			String strTokenElement = st.nextToken();
	                			strTemplateList.addElement(strTokenElement.substring(strTokenElement.lastIndexOf("|") +1, strTokenElement.length()));
	                		}
	                   }
	            }
	        }	
			catch(Exception e)
			{
			    e.printStackTrace();
	        }
	          	              
	        return strTemplateList;
	}

}
