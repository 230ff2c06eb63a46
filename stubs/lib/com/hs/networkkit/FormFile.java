// Stand-in for the outside library com.hs.networkkit: the file part of a multipart request.
package com.hs.networkkit;

import java.io.File;

public class FormFile {

	String fileName;
	File file;
	String paramName;
	String contentType;

	public FormFile(String fileName, File file, String paramName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.paramName = paramName;
		this.contentType = contentType;
	}
}
