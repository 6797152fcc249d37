/*
 * Two static lists shared process-wide, created empty at class load, holding InformationTitle and
 * InformationData entries.
 */
package com.brariza.data;

import java.util.ArrayList;
import java.util.List;

public class DBInformation {

	/**
	 * 上次查询的资讯标题
	 */
	public static List<InformationTitle> title = new ArrayList<InformationTitle>();
	/**
	 * 上次查询的资讯内容
	 */
	public static List<InformationData> idsNew = new ArrayList<InformationData>();

}
