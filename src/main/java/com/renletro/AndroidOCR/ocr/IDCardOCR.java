/*
 * Runs the OCR engine wrapper over an engine directory and turns the returned lines into a
 * key/value map.
 */
package com.renletro.AndroidOCR.ocr;

import com.renletro.AndroidOCR.ocr.enginewrap.OCRWrap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 调用OCR识别库，并将识别结果生成数据字典
 */
public class IDCardOCR {
	//语言设置
	private static final String OCR_LANGUAGE = "no_need"; 
	
	//是否开启行识别
	private static final boolean RECOGNIZE_LINE = false;
	
	/**
	 * Returns null if anything throws, and an empty map when recognize reports failure. Each entry
	 * of v is split on single spaces and kept only with exactly two parts: "key value" maps key to
	 * value, "a b c" is dropped, and a repeated key keeps its last value.
	 */
	public Map<String, String> getInfo(ArrayList<String> v, String lib, String bms) {
		Map<String, String> dic = null;
		try {
			dic = new HashMap<String, String>();

			// Root directory for the OCR engine
			File file = new File(bms);
			// mkdir creates only the last path level.
			if(!file.exists()) {
				file.mkdir();
			}
			String rootPath = file.getAbsolutePath();

			OCRWrap mOCR_JNI = new OCRWrap();
			if( mOCR_JNI.recognize(rootPath, lib, 2, 1, RECOGNIZE_LINE, OCR_LANGUAGE, v) ) {
		  		Iterator<String> it = v.iterator();
		  		
		         //将其生成数据字典
		         while(it.hasNext())  
		         {  
		             try
		             {
		            	 String[] tmp = it.next().split(" ");
		            	 if( tmp.length==2 )
		            	 {
		            		 dic.put(tmp[0], tmp[1]);
		            	 }
		             }
		             catch(Exception e)
		             {                    
		             }
		         }  
			}			
		} catch (Exception e) {
			e.printStackTrace();
			dic = null;
		}
		return dic;
	}
}
