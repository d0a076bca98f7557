/*
 * Builds and sends one MIME email over SMTP with a text body and file attachments, and returns a
 * localized status string. sendAttachedFile optionally encodes display names in a given charset
 * and turns the comma-separated address strings into InternetAddress arrays through parseAddress.
 * It then assembles a multipart body with one part per attachment and hands the message to
 * Transport.send. Failures are caught and mapped to one of three messages taken from the supplied
 * table.
 */
package com.meltatra.portalserver.netfile;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

class SendFile {
    private static final String sccsID="@(#)SendFile.java	1.11 02/07/03 Example Vendor";

   /**
    * Splits the string on commas and parses each piece as one address, keeping their order. The
    * array is rebuilt from the vector after every token, so the last copy holds them all. It
    * returns null when the string has no tokens and throws on the first malformed piece.
    */
   InternetAddress[] parseAddress(String address)
        throws AddressException {
        InternetAddress[] addrList = (InternetAddress[]) null;
        InternetAddress[] addr = (InternetAddress[]) null;
        Vector vec = new Vector();

        for (StringTokenizer st = new StringTokenizer(address, ",");
            st.hasMoreTokens();) {
            addr = new InternetAddress[1];
            addr[0] = new InternetAddress(st.nextToken());

            vec.addElement(addr[0]);
            addrList = new InternetAddress[vec.size()];
            vec.copyInto(addrList);
        }

        return addrList;
    }

   /**
    * Parses the whole list with InternetAddress.parse. When a charset is given, each personal name
    * is MIME-encoded in place, and an encoding failure leaves that name as it was.
    */
   InternetAddress[] parseAddress( String address,
        String encode_charset)
        throws AddressException {

	InternetAddress[] addrList;
	    	    
	addrList  =InternetAddress.parse(address);
	    
	String personal= "";
	    
	if(encode_charset != null) {
	    for(int k=0; k<addrList.length; k++){
		personal = addrList[k].getPersonal();
		if (personal != null) {
		    try {
			personal = MimeUtility.encodeText(personal, encode_charset, null);
			addrList[k].setPersonal(personal);
		    }catch (Exception ee) {}
		}
	    }
	}
	return addrList;
    }
    
    String sendAttachedFile(String to, String from, String replyTo, String cc,
        String bcc, String smtphost, String subject, String body,
        Map failed, String debug, String encode_charset, Hashtable messages,
        String version) {        
	      
        // Any debug value other than "true", ignoring case, leaves session debugging off.
        boolean debugI = Boolean.valueOf(debug).booleanValue();
        int error = 0;
        String msgString = "";

        // Get system properties
        Properties props = System.getProperties();

        // Setup mail server
        props.put("mail.smtp.host", smtphost);

        // Get session
        Session session = Session.getDefaultInstance(props, null);

        // Enable session debugging if requested
        session.setDebug(debugI);

	try {
	    
	    /* If locale charset is not empty*/
	    if(!encode_charset.equals("")){

		// With a charset set, each header string of the form "Name <address>" has the text before
		// its first "<" MIME-encoded and the rest kept verbatim. A value without "<" is left
		// unchanged. Since to, cc and bcc may hold several comma-separated addresses, only the
		// text before the first "<" is encoded.
		String name1 = "";
		String name2 = "";
		int ind1 = from.indexOf("<");
		if(ind1 >= 0){
		    name1 = from.substring(0,ind1);
		    name2 = from.substring(ind1);
		    name1 = MimeUtility.encodeText(name1, encode_charset, null);
		    from = name1 + name2;
		}
		
		name1 = "";
		name2 = "";
		int ind2 = to.indexOf("<");
		if(ind2 >= 0){
		    name1 = to.substring(0,ind2);
		    name2 = to.substring(ind2);
		    name1 = MimeUtility.encodeText(name1, encode_charset, null);
		    to = name1 + name2;
		}
		
		name1 = "";
		name2 = "";
		int ind3 = replyTo.indexOf("<");
		if(ind3 >= 0){
		    name1 = replyTo.substring(0,ind3);
		    name2 = replyTo.substring(ind3);
		    name1 = MimeUtility.encodeText(name1, encode_charset, null);
		    replyTo = name1 + name2;
		}

		name1 = "";
		name2 = "";
		int ind4 = cc.indexOf("<");
		if(ind4 >= 0){
		    name1 = cc.substring(0,ind4);
		    name2 = cc.substring(ind4);
		    name1 = MimeUtility.encodeText(name1, encode_charset, null);
		    cc = name1 + name2;
		}

		name1 = "";
		name2 = "";
		int ind5 = bcc.indexOf("<");
		if(ind5 >= 0){
		    name1 = bcc.substring(0,ind5);
		    name2 = bcc.substring(ind5);
		    name1 = MimeUtility.encodeText(name1, encode_charset, null);
		    bcc = name1 + name2;
		}
	    }
	    
	    /* End of locale charset check*/
                                       	    
            MimeMessage msg = new MimeMessage(session);

            // Set from 
            msg.setFrom(new InternetAddress(from));

            // Get address
            InternetAddress[] addressTo = null;

            try {
                // A malformed To list is logged and rethrown. AddressException is a
                // MessagingException with no nested cause, so the outer handler turns it into
                // error code 2.
                addressTo = parseAddress(to);
            } catch (AddressException ae) {
            	ae.printStackTrace();
            	throw ae;
            }

            // Set Recipient
            msg.setRecipients(Message.RecipientType.TO, addressTo);

            // Set ReplyTo
            if ((replyTo == null) || replyTo.equals("")) {
                replyTo = from;
            }
	    
	    InternetAddress[] addressRT = null;
	    addressRT = new InternetAddress[1];
	    // Reply-to is parsed as one single address, unlike the To, Cc and Bcc lists.
	    addressRT[0] = new InternetAddress(replyTo);
	    
	    msg.setReplyTo(addressRT);	    
	    
            // Get Cc
            if ((cc != null) && !cc.equals("")) {
                InternetAddress[] addressCc = null;

                try {
                    addressCc = parseAddress(cc);
                } catch (AddressException ae) {
                    ae.printStackTrace();
                    throw ae;
                }

                // Set Carbon Copy
                msg.setRecipients(Message.RecipientType.CC, addressCc);
            }

            if ((bcc != null) && !bcc.equals("")) {
                InternetAddress[] addressBcc = null;

                try {
                    addressBcc = parseAddress(bcc);
                } catch (AddressException ae) {
                    ae.printStackTrace();
                    throw ae;
                }

                // Set Blind Carbon Copy
                msg.setRecipients(Message.RecipientType.BCC, addressBcc);
            }


            // Set Subject
	    if(!encode_charset.equals("")) {
		msg.setSubject(subject, encode_charset); 
	    }
	    else {	    
		msg.setSubject(subject);
	    }	    
          
	    // The body text and the attachments are held in a multipart object
	    // Set Body
            MimeBodyPart messageBodyPart = new MimeBodyPart();
	    if(!encode_charset.equals("")) {
		messageBodyPart.setText(body, encode_charset);
	    }
	    else {
		messageBodyPart.setText(body);
	    }
	    
            Multipart mp = new MimeMultipart();

            mp.addBodyPart(messageBodyPart);

            //  Bodypart for each attachment file		
	    for ( Object obj : failed.keySet() ) {
		// In failed, each key is the path the attachment data is read from, and its value becomes
		// the file name the recipient sees.
		String fName = failed.get(obj).toString();
		
		messageBodyPart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(obj.toString());
		messageBodyPart.setDataHandler(new DataHandler(source));

		if (!encode_charset.equals("")) {
		    // File names are forced to Q encoding, while the headers above let MimeUtility choose
		    // the encoding.
		    messageBodyPart.setFileName(MimeUtility.encodeText(fName,encode_charset,"Q"));
		}
		else{
		      
		    messageBodyPart.setFileName(fName);	
		}
	      
		mp.addBodyPart(messageBodyPart);
	      
	    }
	    
	    // Attach the multipart object to the message
	    msg.setContent(mp);

	    // Set Date of the message
	    msg.setSentDate(new Date());

            // Now send msg
            Transport.send(msg);

        } catch (MessagingException mex) {
            mex.printStackTrace();

            Exception ex = null;

            // The nested exception carries the transport cause. When its text mentions
            // UnknownHostException, the SMTP host could not be resolved and the result is code 1;
            // every other messaging failure becomes code 2.
            if ((ex = mex.getNextException()) != null) {
                ex.printStackTrace();
            }
            
            if(ex != null && ex.toString().indexOf("UnknownHostException", 0) >= 0){

		error = 1;
            }
            else {
		error = 2;
            }
        }catch (UnsupportedEncodingException ex) {
	    // An unknown charset makes encodeText throw here, which is also reported as code 2.
	    ex.printStackTrace();
	    error = 2;
	}
	// Code 1 lists the attachment display names and names the SMTP host, code 2 gives a generic
	// message, and 0 means success and returns the "info8" text. messages must hold the "error",
	// "error25", "error7", "error26" and "info8" keys as each case needs.
	if(error == 1){
	    msgString = failed.values().toString()+ ": " + (String)messages.get("error") + " :"+ (String)messages.get("error25") + " " +  smtphost+". " + (String)messages.get("error7");
	}
	else if(error == 2){
	    msgString = (String)messages.get("error") + " :"+ (String)messages.get("error26");
	}
	else{
	    msgString = (String)messages.get("info8");	
	}
	return msgString;
    }

}
