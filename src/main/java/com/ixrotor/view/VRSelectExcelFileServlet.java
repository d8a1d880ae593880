/*
 * Writes an HTML upload page for choosing an Excel file. The head carries a localized title and
 * script from ReadResourceMsgForJS; the body holds a multipart form posting to viewReportServlet
 * with action 34, the lines of a static HTML template, and hidden inputs that echo request
 * parameters through escapeAttr. A closing script defines check() for the file extension and hides
 * import options according to the request flags. On failure a 500 is sent if nothing is committed
 * yet, the error is rethrown as an IOException, and the writer is closed in every case.
 */
package com.ixrotor.view;

import com.runqian.base4.util.ArgumentTokenizer;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.util.ReadResourceMsgForJS;
import com.runqian.report4.view.ReportServlet;
import com.runqian.report4.view.ServerMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VRSelectExcelFileServlet {

	public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		String cachedId = request.getParameter( "cachedId" );
		String fileName = request.getParameter( "fileName" );
		String srcType = request.getParameter( "srcType" );

		String inputListener = request.getParameter( "inputListener" );
		String listener = request.getParameter( "listener" );
		String params = request.getParameter( "params" );
		String backAndRefresh = request.getParameter( "backAndRefresh" );
		String webTableName = request.getParameter( "webTableName" );
		// webTableName defaults to group and isScroll to 0; the other parameters may stay null.
		if( webTableName == null ) webTableName = "group";
		String canImport2DB = request.getParameter( "canImport2DB" );
		String isLi = request.getParameter( "isLi" );
		// isLi and isGroup are tested only for presence, so any value, even an empty one, switches
		// their sections on.
		String isGroup = request.getParameter( "isGroup" );
		String isScroll = request.getParameter( "isScroll" );
		if( isScroll == null ) isScroll = "0";
		String canSelectSheet = request.getParameter( "canSelectSheet" );

		
		
		PrintWriter out = null;
		try {
			response.setContentType( "text/html;charset=" 
									+ Context.getJspCharset());
			out = response.getWriter();

			String appRoot = ReportServlet.getUrlPrefix( request );

			out.print( "<HTML> <BODY BGCOLOR=\"white\" leftMargin=15 topMargin=10 onload=\"pageLoaded()\">\n" );
			out.print( "<head><title>" + ServerMsg.getMessage( request, "input.uploadTitle" ) + "</title>\n" );
			
			String initJs = ReadResourceMsgForJS.getSelectExcelFileJs(request);
			out.print("<script language=javascript>\n");
		    if(ReportServlet.jsDomain.length()>0){
		    	out.println("document.domain = \""+ ReportServlet.jsDomain + "\";");
		    }
			out.print( initJs ); // 加载初始化所需执行的代码
			out.print( "</script>\n" );

			out.print( "</head>\n" );
			// The onsubmit handler disables the okbtn element only when check() passes; the time
			// parameter gives each rendered form a distinct URL.
			out.print( "<FORM name=form1 METHOD=POST onsubmit=\"if( check() ){document.getElementById( 'okbtn' ).disabled=true;return true;}else return false;\" ACTION=\"" 
									+ appRoot + "/reportmis/viewReportServlet?action=" 
									+ 34
									+ "&time=" 
									+ new Date().getTime() + "\" ENCTYPE=\"multipart/form-data\">\n" );
		
			BufferedReader br = null;
			try{
				// When this resource is missing, getResourceAsStream returns null, the reader
				// constructor throws, br stays null and the template under the report package is
				// used instead; if that one is missing too, the error reaches the outer catch.
				// Both are read as GBK.
				br = new BufferedReader( new InputStreamReader( this.getClass().getResourceAsStream("/report4/statichtml/selectExcelFile.html"), "GBK" ) );
			}catch( Throwable t ){
			}
			if( br == null ){
				br = new BufferedReader( new InputStreamReader( this.getClass().getResourceAsStream("/com/runqian/report4/input/selectExcelFile.html"), "GBK" ) );
			}
			String tmp = null;
			while( (tmp=br.readLine()) != null ){
				out.println( tmp );
			}
			br.close();

			// escapeAttr turns a missing parameter into the text null, so these inputs are always
			// written.
			out.print( "<input type=hidden name=cachedId value=\"" + escapeAttr( cachedId ) + "\">\n" );
			out.print( "<input type=hidden name=fileName value=\"" + escapeAttr( fileName ) + "\">\n" );
			out.print( "<input type=hidden name=srcType value=\"" + escapeAttr( srcType ) + "\">\n" );
			out.print( "<input type=hidden name=backAndRefresh value=\"" + escapeAttr( backAndRefresh ) + "\">\n" );
			out.print( "<input type=hidden name=importTo value=web>\n" );
			out.print( "<input type=hidden name=webTableName value=\"" + escapeAttr( webTableName ) + "\">\n" );
			
			out.print( "<input type=hidden name=canSelectSheet value=\"" + escapeAttr( canSelectSheet ) + "\">\n" );

			// replaceRow is read once and emitted by both the isLi and isGroup sections, so it
			// appears twice when both flags are given.
			String replaceRow = request.getParameter( "replaceRow" ); // 是否替换当前行数据
			
			if( isLi != null ){
				out.print( "<input type=hidden name=isLi value=\"1\">\n" );
				String header = request.getParameter( "header" ); // 页表头行数
				out.print( "<input type=hidden name=header value=\"" + escapeAttr( header ) + "\">\n" );
				String footer = request.getParameter( "footer" ); // 页表尾行数
				out.print( "<input type=hidden name=footer value=\"" + escapeAttr( footer ) + "\">\n" );
				String drows = request.getParameter( "drows" ); // 表尾下面空行高度
				out.print( "<input type=hidden name=drows value=\"" + escapeAttr( drows ) + "\">\n" );
				String footStart = request.getParameter( "footStart" ); // 页表尾起始列
				out.print( "<input type=hidden name=footStart value=\"" + escapeAttr( footStart ) + "\">\n" );

				if( replaceRow != null ){
					out.print( "<input type=hidden name=replaceRow value=\"" + escapeAttr( replaceRow ) + "\">\n" );
					String currRowNo = request.getParameter( "currRowNo" ); // 报表中的引入行号
					out.print( "<input type=hidden name=currRowNo value=\"" + escapeAttr( currRowNo ) + "\">\n" );
				}
			}

			if( isGroup != null ){ // 分组导入
				out.print( "<input type=hidden name=isGroup value=\"" + escapeAttr( isGroup ) + "\">\n" );
				if( replaceRow != null ){
					out.print( "<input type=hidden name=replaceRow value=\"" + escapeAttr( replaceRow ) + "\">\n" );
				}
				String importInfo = request.getParameter( "importInfo" );
				out.print( "<input type=hidden name=importInfo value=\"" + escapeAttr( importInfo ) + "\">\n" );
			}
			out.print( "<input type=hidden name=isScroll value=\"" + escapeAttr( isScroll ) + "\">\n" );

			// Unlike the inputs above, these three are written only when the parameter exists.
			if( inputListener != null )
				out.print( "<input type=hidden name=inputListener value=\"" + escapeAttr( inputListener ) + "\">\n" );
			if( listener != null )
				out.print( "<input type=hidden name=listener value=\"" + escapeAttr( listener ) + "\">\n" );
			if( params != null )
				out.print( "<input type=hidden name=params value=\"" + escapeAttr( params ) + "\">\n" );
			String ext = "*.xls,*.xlsx";
			out.println( "</div>" );
			out.print( "</FORM>\n" );

			// 整理允许的文件扩展名列表，供客户端检查使用
			ArgumentTokenizer at = new ArgumentTokenizer( ext, ',' );
			// The list is rebuilt with each token trimmed and empty tokens dropped, e.g. *.xls,
			// ,*.xlsx becomes *.xls,*.xlsx.
			ext = "";
			while( at.hasMoreTokens() ){
				tmp = at.nextToken().trim();
				if( tmp.length() == 0 ) continue;
				if( ext.length() > 0 ) ext += ",";
				ext += tmp;
			}

			out.println( "<script language=javascript>" );
			// 客户端上传前的检查
			out.println( "\tfunction check() {" );
			// check() takes the text after the chosen file's last dot, lower-cased, and compares
			// it with the part after the last dot of each allowed entry, where * accepts any file.
			// E.g. Book.XLSX gives xlsx and matches *.xlsx, while a name with no dot gives an
			// empty extension and fails.
			out.println( "\t\tvar value = document.form1.file1.value;" );
			out.println( "\t\tvar ext = \"\";" );
			out.println( "\t\tvar pos = value.lastIndexOf( \".\" );" );
			out.println( "\t\tif( pos >= 0 ) ext = value.substring( pos + 1 );" );
			out.println( "\t\text = ext.toLowerCase();" );

			out.println( "\t\tvar exts = \"" + ext + "\".split( \",\" );" );
			out.println( "\t\tfor( var i = 0; i < exts.length; i++ ) {" );
			out.println( "\t\t\tvar tmp = exts[i];" );
			out.println( "\t\t\tpos = tmp.lastIndexOf( \".\" );" );
			out.println( "\t\t\tif( pos >= 0 ) tmp = tmp.substring( pos + 1 );" );
			out.println( "\t\tif( tmp == \"*\" ) return true;" );
			out.println( "\t\t\ttmp = tmp.toLowerCase();" );
			out.println( "\t\t\tif( tmp == ext ) return true;" );
			out.println( "\t\t}" );
			out.println( "\t\talert( \"" + ServerMsg.getMessage( request, "input.upload4" ) + "\" );" );
			out.println( "\t\treturn false;" );
			out.println( "\t}" );

			// In the isLi and isGroup modes the upload type block is always hidden; otherwise
			// canImport2DB of -1 hides it, 1 hides nothing, any other value hides only the
			// database option and its label, and an absent value hides nothing.
			if( isLi != null || isGroup != null ){ // 页表引入与分组导入
				out.println( "\tdocument.getElementById( 'uptype' ).style.display = 'none';" ); // 导入方式
			}
			else if( canImport2DB != null ){
				if( canImport2DB.equals( "-1" ) ){ // 禁止导入数据库
					out.println( "\tdocument.getElementById( 'uptype' ).style.display = 'none';" );
				}
				else if( !canImport2DB.equals( "1" ) ){ // 隐藏导入数据库选项
					out.println( "\tdocument.getElementById( 'importToDB' ).style.display = 'none';" );
					out.println( "\tdocument.getElementById( 'importToDBLabel' ).style.display = 'none';" );
				}
			}
			if( webTableName == null ) webTableName = "group";

			// The close button calls rq_hidePopWin on the parent window, so the page relies on
			// being loaded in a frame whose parent defines it.
			out.println( "function hide() { parent.rq_hidePopWin(); }" );
			out.println( "document.getElementById( 'closebtn' ).onclick = hide;" );

			// 让PopupWindow的大小能自适应窗口大小
			out.println( "\tfunction pageLoaded() {" );
			// Run from the body onload, pageLoaded resizes the parent popup to the winsize element
			// plus 50 by 25 pixels, and does nothing when that element is absent.
			out.println( "\t\tvar winsize = document.getElementById( \"winsize\" );" );
			out.println( "\t\tif( winsize != null ) parent._popupResizeTo( winsize.offsetWidth + 50, winsize.offsetHeight + 25 )" );
			out.println( "\t}" );

			out.println( "</script>" );

			out.print( "</BODY> </HTML>\n" );
		}
		catch( Exception e ) {
			// Once output is committed a status can no longer be sent, so the message is printed
			// into the page instead.
			if( !response.isCommitted() ) response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			else if( out != null ) out.print( e.getMessage() );
			throw new IOException( e.getMessage(), e );
		}
		finally {
			if( out != null ) out.close();
		}
		return;
	}

	// 转义HTML属性值中的特殊字符
	private static String escapeAttr( String s ) {
		// Ampersands are replaced first so the entities added by the later steps are not escaped
		// again, e.g. a"<b becomes a&quot;&lt;b.
		String v = String.valueOf( s );
		return v.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
