/*
 * Builds a ZIP archive that holds one file from a directory and writes it to the same directory at
 * the highest deflate level. The constructor stores the directory and file names in static fields,
 * so doCompress uses whichever instance was constructed last. main parses the command line, builds
 * one instance and calls doCompress. It exits with -1 on a wrong argument count or on any failure.
 */
package com.meltatra.portalserver.netfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SRCompressFile {
	
  private static final String sccsID="@(#)SRCompressFile.java	1.5 00/02/02 Example Vendor";
	
  private static final boolean DEBUG = false;
  
  private static String  directory;
  private static String  fileName_in;
  private static String  fileName_out;

  public SRCompressFile(String directory, String fileName_in, String fileName_out) {
    SRCompressFile.directory   = directory;
    SRCompressFile.fileName_in  = fileName_in;
    SRCompressFile.fileName_out = fileName_out;

    // A null or empty output name defaults to the input name plus ".zip", e.g. "report.txt"
    // becomes "report.txt.zip".
    if (SRCompressFile.fileName_out == null || SRCompressFile.fileName_out.equals("")) {
      SRCompressFile.fileName_out = SRCompressFile.fileName_in + ".zip";
    }

  }

  public void doCompress() throws IOException {

	String in_zipFile = directory + "/" + fileName_in;
	String out_zipFile = directory + "/" + fileName_out;
				
	File filezipin = new File(in_zipFile);
	byte[] bufferzipin = new byte[1024];

	ZipOutputStream zipfileout = null;
	FileInputStream fileinputstream = null;
	try {
	  zipfileout = new ZipOutputStream(new FileOutputStream(out_zipFile));
	  zipfileout.setMethod(ZipOutputStream.DEFLATED);
	  zipfileout.setLevel(9);
	  // The entry is named by the bare input file name, without the directory, and gets the source
	  // file's modification time.
	  ZipEntry zipentryin = new ZipEntry(fileName_in);
          fileinputstream = new FileInputStream(in_zipFile);
          				
	  zipentryin.setTime(filezipin.lastModified());
    	  zipfileout.putNextEntry(zipentryin);

	  int len;
	  while ((len = fileinputstream.read(bufferzipin)) >= 0) {
	    zipfileout.write(bufferzipin, 0, len);
       	  }

   	  zipfileout.closeEntry();
	  zipfileout.close();
	  // Nulling the stream after a successful close tells the finally block that the archive is
	  // complete. If any step failed, the stream is still non-null, so it is closed and the
	  // partial output file is deleted.
	  zipfileout = null;

	}catch (IOException e) { throw e; }
	finally {
	  if (fileinputstream != null) {
	    try { fileinputstream.close(); } catch (IOException e2) { }
	  }
	  if (zipfileout != null) {
	    try { zipfileout.close(); } catch (IOException e2) { }
	    new File(out_zipFile).delete();
	  }
	}
  }

	public static void main(String argv[]) {
          
          String directory;
          String fileName_in;
          String fileName_out;

          if (argv.length < 2 || argv.length > 3) {
            System.err.println("Usage: SRCompressFile directory file_in [file_out]\n");
            System.exit(-1);
          }

          directory   = argv[0];
          fileName_in = argv[1];
          if (argv.length == 2)
             fileName_out = null;
          else
             fileName_out = argv[2];

          SRCompressFile scf = new SRCompressFile(directory,fileName_in,fileName_out);

          try {
                scf.doCompress();
          } catch (Exception e) {
                System.exit(-1);
          }
	}

}
