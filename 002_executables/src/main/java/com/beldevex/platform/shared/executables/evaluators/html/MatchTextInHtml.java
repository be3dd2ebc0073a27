/*
 * Fetches a page over HTTP and supplies it as the text that the inherited MatchTextInFile search
 * scans. Each call to fetchTextToSearch builds a fresh inner AccessURL subclass and runs it. That
 * subclass copies this step's method choice, parameters, preemptive-auth flag, target URL and
 * optional basic credentials, and asks for a 200 status. Its response hook stores the body,
 * decoding it again with a charset declared in the HTML when the headers give none. A null or
 * unsuccessful result is turned into an IOException.
 */
package com.beldevex.platform.shared.executables.evaluators.html;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.enums.AuthMethod;
import com.beldevex.platform.shared.executables.actions.AccessURL;
import com.beldevex.platform.shared.executables.evaluators.MatchTextInFile;
import com.beldevex.platform.shared.util.CharsetUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.HttpMethod;

/**
 * This step checks for the existance of a given text in the HTML that is retrieved from the specified URL.
 * 
 */
@ActionDescriptor(name = "Find text in HTML", description = "This step checks for the existance of a given text "
   + "in the HTML that is retrieved from the specified URL.", category =
   { "Text", "Web" })
public class MatchTextInHtml extends MatchTextInFile
{
   
   @ParameterDescriptor(description = "Whether to use POST or GET method, default false for GET.", out = false, defaultValueAsString = "false")
   private boolean isPost = false;
   @ParameterDescriptor(description = "URL parameters in case of POST HTTP method. Each line in array should be in form of key=value.", out = false)
   private String[] parameters;          
   @ParameterDescriptor(description = "Whether to use Preemptive Authentication when using user name to login to the web site.", out = false, defaultValueAsString = "false")
   private boolean usePreemptiveAuthentication = false;
   @ParameterDescriptor(description = "The user name to use (leave empty to not use any user name).", out = false)
   private String userName;
   @ParameterDescriptor(description = "The user password to use.", out = false)
   private Password password;
   
   private static final long serialVersionUID = 670318010858311944L;

   @Override
   public String fetchTextToSearch() throws IOException
   {
      // A new getter is built for each call, so no content carries over between fetches. It reads
      // the outer fields when it is constructed.
      ContentGetter contentGetter = new ContentGetter();
      return contentGetter.getContent();

   }

   // It is a non-static inner class so it can read the enclosing step's private fields through
   // MatchTextInHtml.this.
   private class ContentGetter extends AccessURL
   {
      private static final long serialVersionUID = -9036544680364995937L;

      /**
       * Stays null until setResponse stores a body.
       */
      private String content = null;

      public ContentGetter()
      {
         super();

         setPost(MatchTextInHtml.this.isPost);
         // Status checking is turned on with 200 as the expected code.
         setCheckResponseCode(true);
         setExpectedCode(200);
         setParameters(MatchTextInHtml.this.parameters);
         setUsePreemptiveAuthentication(MatchTextInHtml.this.usePreemptiveAuthentication);

         setUrl(MatchTextInHtml.this.getTargetURL());

         // A null or empty user name means no credentials and no auth method are set. The password
         // is passed through as it is.
         if (MatchTextInHtml.this.userName != null && !MatchTextInHtml.this.userName.isEmpty())
         {
            setUserName(MatchTextInHtml.this.userName);
            setPassword(MatchTextInHtml.this.password);
            setAuthMethod(AuthMethod.BASIC);
         }
      }

      public String getContent() throws IOException
      {
         // A null result counts as a failure, just like a false one; in that case no description
         // is appended to the message.
         Result result = execute();
         if (result != null && result.isResult())
         {
            _log.debug("HTML Page retrieved successfully. Access URL result description: " + result.getDescription());
            // Returns whatever setResponse stored in the field; if setResponse never ran, this is
            // null.
            return content;
         }
         else
         {
            String msg = "Failed to get HTML page.";
            if (result != null)
               msg += " " + result.getDescription();
            throw new IOException(msg);
         }
      }

      /**
       * Retrieve response body as a string taking into consideration that the
       * underlying page can use a different encoding than the default one
       */
      @Override
      protected void setResponse(HttpMethod method) throws IOException
      {
         // This first decoding is both the fallback text and the text scanned for a charset
         // declaration.
         content = method.getResponseBodyAsString();

         // A charset in the response headers takes priority; the HTML declaration is only
         // consulted when the headers carry none.
         if (!CharsetUtils.isResponseHeadersContainCharsetInfo(method))
         {
            String charset = CharsetUtils.getCharEncodingFromHtml(content);
            // A missing or unsupported declared charset leaves the first decoding in place.
            if (charset != null && Charset.isSupported(charset))
            {
               // The body is read a second time, now as a stream decoded with the declared
               // charset, and the result replaces the first decoding.
               content = CharsetUtils.inputStreamToStringUsingCharset(method.getResponseBodyAsStream(),
                  charset);
            }
         }
      }

   }
   
   public boolean isPost()
   {
      return isPost;
   }

   public void setPost(boolean isPost)
   {
      this.isPost = isPost;
   }

   public String[] getParameters()
   {
      return parameters;
   }
   
   public void setParameters(String[] parameters)
   {
      this.parameters = parameters;
   }
}
