/*
 * Runs a console driver that builds a SOAP service proxy from a WSDL location and then calls a
 * long, fixed sequence of operations on its port, printing what each returns. main first settles
 * which WSDL URL to use, constructs SforceService from that URL and SERVICE_NAME, and takes the
 * single Soap port that every later call goes through. Each brace block then declares its own
 * arguments, calls one port method, prints the return value and any Holder output, and turns the
 * listed fault types into console messages. Because those faults are caught inside the block, a
 * failing operation still lets the next block run, while any other throwable leaves main and skips
 * System.exit. No value is carried from one call to the next: every argument is null, false or an
 * empty string.
 */
package com.sforce.soap.partner;

import javax.xml.ws.Holder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Final, with only a private constructor, so it can be neither subclassed nor instantiated; all
 * behaviour sits in the static main method.
 */
public final class Soap_Soap_Client {

    /**
     * Qualified name of the service, given as namespace plus local part, that is handed to the
     * SforceService constructor together with the chosen WSDL URL; editing either part changes
     * which service element is requested from that WSDL.
     */
    private static final QName SERVICE_NAME = new QName("urn:partner.soap.sforce.com", "SforceService");

    /**
     * Private and empty so no instances are ever created; main needs no object state.
     */
    private Soap_Soap_Client() {
    }

    /**
     * Throws Exception so that anything a call raises outside its block's catch list, including
     * checked exceptions from the describeSearchScopeOrder call, propagates out of the program
     * instead of needing a handler here.
     */
    public static void main(String args[]) throws java.lang.Exception {
        // An optional first argument overrides the WSDL location, as a local file or a URL.
        URL wsdlURL = SforceService.WSDL_LOCATION;
        // The null and empty checks matter only when main is called from other code, since a shell
        // never passes a null element. With no argument, or an empty one, the default
        // WSDL_LOCATION stays in force.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            // The File is built only to test for existence, resolved against the current working
            // directory; an argument such as svc.wsdl that names an existing file there takes the
            // file branch.
            File wsdlFile = new File(args[0]);
            try {
                if (wsdlFile.exists()) {
                    // Going through toURI before toURL escapes characters such as spaces, so a
                    // path like my dir/svc.wsdl becomes a valid file URL instead of a malformed
                    // one.
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    // Any argument that is not an existing file is treated as a URL string; an
                    // argument with no protocol, such as abc, makes this constructor throw
                    // MalformedURLException.
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // The stack trace is printed and execution continues; because the failing assignment
              // never completed, wsdlURL still holds the default location and the run goes on with
              // that.
              e.printStackTrace();
            }
        }
      
        // The service is created only after the URL is final, so the override from the first
        // argument takes effect for every call below.
        SforceService ss = new SforceService(wsdlURL, SERVICE_NAME);
        // One port object serves every block that follows, in source order; none of the blocks
        // replaces it or changes its configuration.
        Soap port = ss.getSoap();
        
        {
        // Each operation lives in its own brace block so its local variable names cannot clash
        // with those of other blocks. This one sends a null merge request list along with ten null
        // header arguments.
        System.out.println("Invoking merge...");
        java.util.List mergeMergeRequest = null;
        com.sforce.soap.partner.SessionHeader mergeSessionHeader = null;
        com.sforce.soap.partner.CallOptions mergeCallOptions = null;
        com.sforce.soap.partner.AssignmentRuleHeader mergeAssignmentRuleHeader = null;
        com.sforce.soap.partner.MruHeader mergeMruHeader = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader mergeAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader mergeDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader mergeStreamingEnabledHeader = null;
        com.sforce.soap.partner.DebuggingHeader mergeDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader mergePackageVersionHeader = null;
        com.sforce.soap.partner.EmailHeader mergeEmailHeader = null;
        // Holder is the JAX-WS out-parameter wrapper: its value starts as null and the call may
        // fill it with the response's debugging info, which is why it is printed after the call
        // rather than passed back as a return value.
        Holder<com.sforce.soap.partner.DebuggingInfoResult> mergeDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // The argument order must follow the port method's parameter order exactly; the raw
            // List return is assigned without a type parameter, so no element type is checked
            // here.
            java.util.List _merge__return = port.merge(mergeMergeRequest, mergeSessionHeader, mergeCallOptions, mergeAssignmentRuleHeader, mergeMruHeader, mergeAllowFieldTruncationHeader, mergeDisableFeedTrackingHeader, mergeStreamingEnabledHeader, mergeDebuggingHeader, mergePackageVersionHeader, mergeEmailHeader, mergeDebuggingInfo);
            // String concatenation calls toString on the result, so a null return prints as
            // merge.result=null.
            System.out.println("merge.result=" + _merge__return);
            // Prints whatever the call placed in the Holder; if nothing was set, this shows null.
            System.out.println("merge._merge_debuggingInfo=" + mergeDebuggingInfo.value);

        } catch (InvalidFieldFault e) { 
            // Each listed fault is printed through toString and then the block ends normally, so
            // control moves on to getUserInfo whatever happened here.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes only a session header and call options, both null, and returns a single result
        // object rather than a list.
        System.out.println("Invoking getUserInfo...");
        com.sforce.soap.partner.SessionHeader _getUserInfo_sessionHeader = null;
        com.sforce.soap.partner.CallOptions _getUserInfo_callOptions = null;
        try {
            // Any fault type other than UnexpectedErrorFault that is unchecked escapes this block
            // and ends main.
            com.sforce.soap.partner.GetUserInfoResult _getUserInfo__return = port.getUserInfo(_getUserInfo_sessionHeader, _getUserInfo_callOptions);
            System.out.println("getUserInfo.result=" + _getUserInfo__return);

        } catch (UnexpectedErrorFault e) { 
            // The same two-line report pattern is repeated in every catch of this method: a fixed
            // label naming the fault type, then the fault's own toString text.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Adds a package version header to the usual session header and call options; all three
        // are null.
        System.out.println("Invoking describeSoftphoneLayout...");
        com.sforce.soap.partner.SessionHeader describeSoftphoneLayout_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeSoftphoneLayout_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeSoftphoneLayout_packageVersionHeader = null;
        try {
            // The single result object is printed through string concatenation, so a null result
            // shows as null.
            com.sforce.soap.partner.DescribeSoftphoneLayoutResult _describeSoftphoneLayout__return = port.describeSoftphoneLayout(describeSoftphoneLayout_sessionHeader, describeSoftphoneLayout_callOptions, describeSoftphoneLayout_packageVersionHeader);
            System.out.println("describeSoftphoneLayout.result=" + _describeSoftphoneLayout__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is caught here; any other exception type leaves main.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Mirrors the merge block with one more parameter: an AllOrNoneHeader, which the call
        // takes between the streaming-enabled header and the debugging header.
        System.out.println("Invoking update...");
        java.util.List updateUpdateRequest = null;
        com.sforce.soap.partner.SessionHeader updateSessionHeader = null;
        com.sforce.soap.partner.CallOptions updateCallOptions = null;
        com.sforce.soap.partner.AssignmentRuleHeader updateAssignmentRuleHeader = null;
        com.sforce.soap.partner.MruHeader updateMruHeader = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader updateAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader updateDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader updateStreamingEnabledHeader = null;
        com.sforce.soap.partner.AllOrNoneHeader updateAllOrNoneHeader = null;
        com.sforce.soap.partner.DebuggingHeader updateDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader updatePackageVersionHeader = null;
        com.sforce.soap.partner.EmailHeader updateEmailHeader = null;
        // A fresh Holder per block keeps debugging output from an earlier call from being printed
        // as if it came from this one.
        Holder<com.sforce.soap.partner.DebuggingInfoResult> updateDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Thirteen arguments in all: the null request list, eleven null headers and the Holder
            // last, matching the order the port method declares.
            java.util.List _update__return = port.update(updateUpdateRequest, updateSessionHeader, updateCallOptions, updateAssignmentRuleHeader, updateMruHeader, updateAllowFieldTruncationHeader, updateDisableFeedTrackingHeader, updateStreamingEnabledHeader, updateAllOrNoneHeader, updateDebuggingHeader, updatePackageVersionHeader, updateEmailHeader, updateDebuggingInfo);
            System.out.println("update.result=" + _update__return);
            // Printed only on success; when a fault is thrown, this line is skipped and the Holder
            // content is never shown.
            System.out.println("update._update_debuggingInfo=" + updateDebuggingInfo.value);

        } catch (InvalidFieldFault e) { 
            // Same four fault types as the merge block, each reported and then left behind as
            // execution falls through to the setPassword block.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty user id and an empty password string as given, with null session header
        // and call options.
        System.out.println("Invoking setPassword...");
        java.lang.String setPassword_userId = "";
        java.lang.String setPassword_password = "";
        com.sforce.soap.partner.SessionHeader setPassword_sessionHeader = null;
        com.sforce.soap.partner.CallOptions setPassword_callOptions = null;
        try {
            // The result is a single SetPasswordResult, printed through its toString.
            com.sforce.soap.partner.SetPasswordResult _setPassword__return = port.setPassword(setPassword_userId, setPassword_password, setPassword_sessionHeader, setPassword_callOptions);
            System.out.println("setPassword.result=" + _setPassword__return);

        } catch (InvalidNewPasswordFault e) { 
            // InvalidNewPasswordFault is the fault type caught only in this block; the other two
            // catches follow the shared pattern.
            System.out.println("Expected exception: InvalidNewPasswordFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) {
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) {
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // logout returns nothing, so on success this block prints only its Invoking line; a
        // message appears afterwards only when UnexpectedErrorFault is raised.
        System.out.println("Invoking logout...");
        com.sforce.soap.partner.SessionHeader _logout_sessionHeader = null;
        com.sforce.soap.partner.CallOptions _logout_callOptions = null;
        try {
            // Later blocks still use the same port and pass null session headers of their own, so
            // this call's outcome is never consulted again.
            port.logout(_logout_sessionHeader, _logout_callOptions);


        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is caught; anything else raised by logout ends main before
            // retrieve runs.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // The field list is one string and the ids are a list, here empty string and null
        // respectively, alongside an empty object type name and five null headers.
        System.out.println("Invoking retrieve...");
        java.lang.String retrieve_fieldList = "";
        java.lang.String retrieve_sObjectType = "";
        java.util.List retrieve_ids = null;
        com.sforce.soap.partner.SessionHeader retrieve_sessionHeader = null;
        com.sforce.soap.partner.CallOptions retrieve_callOptions = null;
        com.sforce.soap.partner.QueryOptions retrieve_queryOptions = null;
        com.sforce.soap.partner.MruHeader retrieve_mruHeader = null;
        com.sforce.soap.partner.PackageVersionHeader retrieve_packageVersionHeader = null;
        try {
            // Takes query options, an MRU header and a package version header in addition to
            // session header and call options, in that order.
            java.util.List _retrieve__return = port.retrieve(retrieve_fieldList, retrieve_sObjectType, retrieve_ids, retrieve_sessionHeader, retrieve_callOptions, retrieve_queryOptions, retrieve_mruHeader, retrieve_packageVersionHeader);
            System.out.println("retrieve.result=" + _retrieve__return);

        } catch (InvalidFieldFault e) { 
            // Five fault types are caught here, including MalformedQueryFault, which the
            // field-list string argument can lead to.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (MalformedQueryFault e) { 
            System.out.println("Expected exception: MalformedQueryFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes a query string plus session header, call options and query options; the string
        // sent is empty.
        System.out.println("Invoking queryAll...");
        java.lang.String queryAll_queryString = "";
        com.sforce.soap.partner.SessionHeader queryAll_sessionHeader = null;
        com.sforce.soap.partner.CallOptions queryAll_callOptions = null;
        com.sforce.soap.partner.QueryOptions queryAll_queryOptions = null;
        try {
            // Returns a QueryResult object rather than a list, printed through toString.
            com.sforce.soap.partner.QueryResult _queryAll__return = port.queryAll(queryAll_queryString, queryAll_sessionHeader, queryAll_callOptions, queryAll_queryOptions);
            System.out.println("queryAll.result=" + _queryAll__return);

        } catch (InvalidFieldFault e) { 
            // Six fault types are caught, the most of any block in this method alongside query;
            // InvalidQueryLocatorFault is listed last.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (MalformedQueryFault e) { 
            System.out.println("Expected exception: MalformedQueryFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidQueryLocatorFault e) {
            System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Asks with an empty object type name and null start and end dates; the two dates are
        // XMLGregorianCalendar values, the JAXB type for xsd:dateTime.
        System.out.println("Invoking getUpdated...");
        java.lang.String getUpdated_sObjectType = "";
        javax.xml.datatype.XMLGregorianCalendar getUpdated_startDate = null;
        javax.xml.datatype.XMLGregorianCalendar getUpdated_endDate = null;
        com.sforce.soap.partner.SessionHeader getUpdated_sessionHeader = null;
        com.sforce.soap.partner.CallOptions getUpdated_callOptions = null;
        try {
            // Five arguments in the order type, start, end, session header, call options; swapping
            // the two dates would still compile because both have the same type.
            com.sforce.soap.partner.GetUpdatedResult _getUpdated__return = port.getUpdated(getUpdated_sObjectType, getUpdated_startDate, getUpdated_endDate, getUpdated_sessionHeader, getUpdated_callOptions);
            System.out.println("getUpdated.result=" + _getUpdated__return);

        } catch (InvalidSObjectFault e) { 
            // Only two fault types are handled: an invalid object type or an unexpected error.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes no assignment rule, MRU or email header, unlike create and update, but keeps the
        // AllOrNoneHeader and the debugging Holder.
        System.out.println("Invoking undelete...");
        java.util.List undeleteUndeleteRequest = null;
        com.sforce.soap.partner.SessionHeader undeleteSessionHeader = null;
        com.sforce.soap.partner.CallOptions undeleteCallOptions = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader undeleteAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader undeleteDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader undeleteStreamingEnabledHeader = null;
        com.sforce.soap.partner.AllOrNoneHeader undeleteAllOrNoneHeader = null;
        com.sforce.soap.partner.DebuggingHeader undeleteDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader undeletePackageVersionHeader = null;
        Holder<com.sforce.soap.partner.DebuggingInfoResult> undeleteDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Ten arguments: the null request list, eight null headers and the Holder last.
            java.util.List _undelete__return = port.undelete(undeleteUndeleteRequest, undeleteSessionHeader, undeleteCallOptions, undeleteAllowFieldTruncationHeader, undeleteDisableFeedTrackingHeader, undeleteStreamingEnabledHeader, undeleteAllOrNoneHeader, undeleteDebuggingHeader, undeletePackageVersionHeader, undeleteDebuggingInfo);
            System.out.println("undelete.result=" + _undelete__return);
            System.out.println("undelete._undelete_debuggingInfo=" + undeleteDebuggingInfo.value);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is caught, so an unlisted exception type raised here ends
            // main.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes the same twelve leading arguments as update, in the same order, followed by its
        // own Holder.
        System.out.println("Invoking create...");
        java.util.List createCreateRequest = null;
        com.sforce.soap.partner.SessionHeader createSessionHeader = null;
        com.sforce.soap.partner.CallOptions createCallOptions = null;
        com.sforce.soap.partner.AssignmentRuleHeader createAssignmentRuleHeader = null;
        com.sforce.soap.partner.MruHeader createMruHeader = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader createAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader createDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader createStreamingEnabledHeader = null;
        com.sforce.soap.partner.AllOrNoneHeader createAllOrNoneHeader = null;
        com.sforce.soap.partner.DebuggingHeader createDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader createPackageVersionHeader = null;
        com.sforce.soap.partner.EmailHeader createEmailHeader = null;
        Holder<com.sforce.soap.partner.DebuggingInfoResult> createDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // The returned raw list is printed whole through its toString; no element is
            // inspected.
            java.util.List _create__return = port.create(createCreateRequest, createSessionHeader, createCallOptions, createAssignmentRuleHeader, createMruHeader, createAllowFieldTruncationHeader, createDisableFeedTrackingHeader, createStreamingEnabledHeader, createAllOrNoneHeader, createDebuggingHeader, createPackageVersionHeader, createEmailHeader, createDebuggingInfo);
            System.out.println("create.result=" + _create__return);
            System.out.println("create._create_debuggingInfo=" + createDebuggingInfo.value);

        } catch (InvalidFieldFault e) { 
            // Same four-fault pattern as merge and update; after any of them, the sendEmail block
            // runs.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends a null message list with null session header and call options, and gets a list
        // back.
        System.out.println("Invoking sendEmail...");
        java.util.List sendEmail_messages = null;
        com.sforce.soap.partner.SessionHeader sendEmail_sessionHeader = null;
        com.sforce.soap.partner.CallOptions sendEmail_callOptions = null;
        try {
            java.util.List _sendEmail__return = port.sendEmail(sendEmail_messages, sendEmail_sessionHeader, sendEmail_callOptions);
            System.out.println("sendEmail.result=" + _sendEmail__return);

        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty search string with three null headers; the package version header is the
        // last argument.
        System.out.println("Invoking search...");
        java.lang.String search_searchString = "";
        com.sforce.soap.partner.SessionHeader search_sessionHeader = null;
        com.sforce.soap.partner.CallOptions search_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader search_packageVersionHeader = null;
        try {
            // Returns a single SearchResult object rather than a list.
            com.sforce.soap.partner.SearchResult _search__return = port.search(search_searchString, search_sessionHeader, search_callOptions, search_packageVersionHeader);
            System.out.println("search.result=" + _search__return);

        } catch (InvalidFieldFault e) { 
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        } catch (MalformedSearchFault e) { 
            System.out.println("Expected exception: MalformedSearchFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes an empty query string, then session header, call options, query options, MRU
        // header and package version header, all null.
        System.out.println("Invoking query...");
        java.lang.String query_queryString = "";
        com.sforce.soap.partner.SessionHeader query_sessionHeader = null;
        com.sforce.soap.partner.CallOptions query_callOptions = null;
        com.sforce.soap.partner.QueryOptions query_queryOptions = null;
        com.sforce.soap.partner.MruHeader query_mruHeader = null;
        com.sforce.soap.partner.PackageVersionHeader query_packageVersionHeader = null;
        try {
            // Six arguments; compared with queryAll this call adds the MRU and package version
            // headers.
            com.sforce.soap.partner.QueryResult _query__return = port.query(query_queryString, query_sessionHeader, query_callOptions, query_queryOptions, query_mruHeader, query_packageVersionHeader);
            System.out.println("query.result=" + _query__return);

        } catch (InvalidFieldFault e) { 
            // The same six fault types as queryAll, in the same order.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (MalformedQueryFault e) { 
            System.out.println("Expected exception: MalformedQueryFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidQueryLocatorFault e) {
            System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Shaped like getUpdated: an empty object type name, null start and end dates, and null
        // session header and call options.
        System.out.println("Invoking getDeleted...");
        java.lang.String getDeleted_sObjectType = "";
        javax.xml.datatype.XMLGregorianCalendar getDeleted_startDate = null;
        javax.xml.datatype.XMLGregorianCalendar getDeleted_endDate = null;
        com.sforce.soap.partner.SessionHeader getDeleted_sessionHeader = null;
        com.sforce.soap.partner.CallOptions getDeleted_callOptions = null;
        try {
            // Returns a GetDeletedResult, printed through its toString.
            com.sforce.soap.partner.GetDeletedResult _getDeleted__return = port.getDeleted(getDeleted_sObjectType, getDeleted_startDate, getDeleted_endDate, getDeleted_sessionHeader, getDeleted_callOptions);
            System.out.println("getDeleted.result=" + _getDeleted__return);

        } catch (InvalidSObjectFault e) { 
            // Only an invalid object type fault and the unexpected error fault are handled.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // This block has no try, so whatever the call throws, checked or not, propagates out of
        // main, skipping every later block and the System.exit call.
        System.out.println("Invoking describeSearchScopeOrder...");
        com.sforce.soap.partner.SessionHeader describeSearchScopeOrder_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeSearchScopeOrder_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeSearchScopeOrder_packageVersionHeader = null;
            // Three null headers in; a raw list out, printed whole on the next line.
            java.util.List _describeSearchScopeOrder__return = port.describeSearchScopeOrder(describeSearchScopeOrder_sessionHeader, describeSearchScopeOrder_callOptions, describeSearchScopeOrder_packageVersionHeader);
            System.out.println("describeSearchScopeOrder.result=" + _describeSearchScopeOrder__return);

        }
        {
        // Takes the request list first, then six null headers, then the debugging Holder; it has
        // no assignment rule, MRU, all-or-none or email header.
        System.out.println("Invoking process...");
        java.util.List processProcessRequest = null;
        com.sforce.soap.partner.SessionHeader processSessionHeader = null;
        com.sforce.soap.partner.CallOptions processCallOptions = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader processAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader processDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader processStreamingEnabledHeader = null;
        com.sforce.soap.partner.DebuggingHeader processDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader processPackageVersionHeader = null;
        Holder<com.sforce.soap.partner.DebuggingInfoResult> processDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Nine arguments in all; the Holder is always the last parameter in these calls.
            java.util.List _process__return = port.process(processProcessRequest, processSessionHeader, processCallOptions, processAllowFieldTruncationHeader, processDisableFeedTrackingHeader, processStreamingEnabledHeader, processDebuggingHeader, processPackageVersionHeader, processDebuggingInfo);
            System.out.println("process.result=" + _process__return);
            System.out.println("process._process_debuggingInfo=" + processDebuggingInfo.value);

        } catch (InvalidIdFault e) { 
            // Two fault types are handled: an invalid id and an unexpected error.
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends a null request list and, because a primitive boolean cannot be null, false for the
        // top-categories-only flag.
        System.out.println("Invoking describeDataCategoryGroupStructures...");
        java.util.List describeDataCategoryGroupStructures_describeDataCategoryGroupStructuresRequest = null;
        boolean describeDataCategoryGroupStructures_topCategoriesOnly = false;
        com.sforce.soap.partner.SessionHeader describeDataCategoryGroupStructures_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeDataCategoryGroupStructures_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeDataCategoryGroupStructures_packageVersionHeader = null;
        // LocaleOptions appears only in this block and in describeDataCategoryGroups,
        // describeSObject and describeSObjects.
        com.sforce.soap.partner.LocaleOptions describeDataCategoryGroupStructures_localeOptions = null;
        try {
            // Six arguments: request list, flag, then session header, call options, package
            // version header and locale options.
            java.util.List _describeDataCategoryGroupStructures__return = port.describeDataCategoryGroupStructures(describeDataCategoryGroupStructures_describeDataCategoryGroupStructuresRequest, describeDataCategoryGroupStructures_topCategoriesOnly, describeDataCategoryGroupStructures_sessionHeader, describeDataCategoryGroupStructures_callOptions, describeDataCategoryGroupStructures_packageVersionHeader, describeDataCategoryGroupStructures_localeOptions);
            System.out.println("describeDataCategoryGroupStructures.result=" + _describeDataCategoryGroupStructures__return);

        } catch (InvalidSObjectFault e) { 
            // Two fault types are caught; any other exception type ends main before resetPassword
            // runs.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty user id with null session header, call options and email header.
        System.out.println("Invoking resetPassword...");
        java.lang.String resetPassword_userId = "";
        com.sforce.soap.partner.SessionHeader resetPassword_sessionHeader = null;
        com.sforce.soap.partner.CallOptions resetPassword_callOptions = null;
        com.sforce.soap.partner.EmailHeader resetPassword_emailHeader = null;
        try {
            // Returns a single ResetPasswordResult, printed through its toString.
            com.sforce.soap.partner.ResetPasswordResult _resetPassword__return = port.resetPassword(resetPassword_userId, resetPassword_sessionHeader, resetPassword_callOptions, resetPassword_emailHeader);
            System.out.println("resetPassword.result=" + _resetPassword__return);

        } catch (InvalidIdFault e) { 
            // An invalid id fault and the unexpected error fault are the two handled here.
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes only the three common null headers and no request data.
        System.out.println("Invoking describeGlobal...");
        com.sforce.soap.partner.SessionHeader describeGlobal_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeGlobal_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeGlobal_packageVersionHeader = null;
        try {
            // Returns one DescribeGlobalResult object, printed through concatenation.
            com.sforce.soap.partner.DescribeGlobalResult _describeGlobal__return = port.describeGlobal(describeGlobal_sessionHeader, describeGlobal_callOptions, describeGlobal_packageVersionHeader);
            System.out.println("describeGlobal.result=" + _describeGlobal__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty object type name and a null list of record type ids, then three null
        // headers.
        System.out.println("Invoking describeLayout...");
        java.lang.String describeLayout_sObjectType = "";
        java.util.List describeLayout_recordTypeIds = null;
        com.sforce.soap.partner.SessionHeader describeLayout_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeLayout_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeLayout_packageVersionHeader = null;
        try {
            // Returns a DescribeLayoutResult, not a list.
            com.sforce.soap.partner.DescribeLayoutResult _describeLayout__return = port.describeLayout(describeLayout_sObjectType, describeLayout_recordTypeIds, describeLayout_sessionHeader, describeLayout_callOptions, describeLayout_packageVersionHeader);
            System.out.println("describeLayout.result=" + _describeLayout__return);

        } catch (InvalidSObjectFault e) { 
            // Three fault types are handled: invalid object type, invalid id and unexpected error.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Structured like sendEmail: a null message list, null session header and call options,
        // and a list returned.
        System.out.println("Invoking sendEmailMessage...");
        java.util.List sendEmailMessage_messages = null;
        com.sforce.soap.partner.SessionHeader sendEmailMessage_sessionHeader = null;
        com.sforce.soap.partner.CallOptions sendEmailMessage_callOptions = null;
        try {
            // The returned raw list is printed whole.
            java.util.List _sendEmailMessage__return = port.sendEmailMessage(sendEmailMessage_messages, sendEmailMessage_sessionHeader, sendEmailMessage_callOptions);
            System.out.println("sendEmailMessage.result=" + _sendEmailMessage__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes only the three common null headers and returns a raw list.
        System.out.println("Invoking describeTabs...");
        com.sforce.soap.partner.SessionHeader describeTabs_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeTabs_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeTabs_packageVersionHeader = null;
        try {
            // Any exception other than UnexpectedErrorFault ends main before
            // describeDataCategoryGroups runs.
            java.util.List _describeTabs__return = port.describeTabs(describeTabs_sessionHeader, describeTabs_callOptions, describeTabs_packageVersionHeader);
            System.out.println("describeTabs.result=" + _describeTabs__return);

        } catch (UnexpectedErrorFault e) { 
            // Same report pattern as every other catch.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Like describeDataCategoryGroupStructures without the boolean flag: a null request list,
        // then four null headers ending with locale options.
        System.out.println("Invoking describeDataCategoryGroups...");
        java.util.List describeDataCategoryGroups_describeDataCategoryGroupsRequest = null;
        com.sforce.soap.partner.SessionHeader describeDataCategoryGroups_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeDataCategoryGroups_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeDataCategoryGroups_packageVersionHeader = null;
        com.sforce.soap.partner.LocaleOptions describeDataCategoryGroups_localeOptions = null;
        try {
            // Five arguments; the returned raw list is printed whole.
            java.util.List _describeDataCategoryGroups__return = port.describeDataCategoryGroups(describeDataCategoryGroups_describeDataCategoryGroupsRequest, describeDataCategoryGroups_sessionHeader, describeDataCategoryGroups_callOptions, describeDataCategoryGroups_packageVersionHeader, describeDataCategoryGroups_localeOptions);
            System.out.println("describeDataCategoryGroups.result=" + _describeDataCategoryGroups__return);

        } catch (InvalidSObjectFault e) { 
            // Two fault types are handled here.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes only null session header and call options and returns a single
        // GetServerTimestampResult.
        System.out.println("Invoking getServerTimestamp...");
        com.sforce.soap.partner.SessionHeader getServerTimestamp_sessionHeader = null;
        com.sforce.soap.partner.CallOptions getServerTimestamp_callOptions = null;
        try {
            // The result is shown only through its toString; its timestamp field is never read
            // here.
            com.sforce.soap.partner.GetServerTimestampResult _getServerTimestamp__return = port.getServerTimestamp(getServerTimestamp_sessionHeader, getServerTimestamp_callOptions);
            System.out.println("getServerTimestamp.result=" + _getServerTimestamp__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends a null list of session ids with null session header and call options.
        System.out.println("Invoking invalidateSessions...");
        java.util.List invalidateSessions_sessionIds = null;
        com.sforce.soap.partner.SessionHeader invalidateSessions_sessionHeader = null;
        com.sforce.soap.partner.CallOptions invalidateSessions_callOptions = null;
        try {
            // The returned raw list is printed whole.
            java.util.List _invalidateSessions__return = port.invalidateSessions(invalidateSessions_sessionIds, invalidateSessions_sessionHeader, invalidateSessions_callOptions);
            System.out.println("invalidateSessions.result=" + _invalidateSessions__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty object type name followed by four null headers ending with locale
        // options.
        System.out.println("Invoking describeSObject...");
        java.lang.String describeSObject_sObjectType = "";
        com.sforce.soap.partner.SessionHeader describeSObject_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeSObject_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeSObject_packageVersionHeader = null;
        com.sforce.soap.partner.LocaleOptions describeSObject_localeOptions = null;
        try {
            // Returns one DescribeSObjectResult, printed through concatenation.
            com.sforce.soap.partner.DescribeSObjectResult _describeSObject__return = port.describeSObject(describeSObject_sObjectType, describeSObject_sessionHeader, describeSObject_callOptions, describeSObject_packageVersionHeader, describeSObject_localeOptions);
            System.out.println("describeSObject.result=" + _describeSObject__return);

        } catch (InvalidSObjectFault e) { 
            // Two fault types are handled: invalid object type and unexpected error.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // The only call in this method that takes a LoginScopeHeader instead of a SessionHeader;
        // the username and password are empty strings.
        System.out.println("Invoking login...");
        java.lang.String login_username = "";
        java.lang.String login_password = "";
        com.sforce.soap.partner.LoginScopeHeader login_loginScopeHeader = null;
        com.sforce.soap.partner.CallOptions login_callOptions = null;
        try {
            // The LoginResult is only printed; nothing from it is passed to any later call, which
            // keep sending null session headers.
            com.sforce.soap.partner.LoginResult _login__return = port.login(login_username, login_password, login_loginScopeHeader, login_callOptions);
            System.out.println("login.result=" + _login__return);

        } catch (LoginFault e) { 
            // LoginFault is caught only in this block, before the invalid id and unexpected error
            // faults.
            System.out.println("Expected exception: LoginFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends an empty query locator string with null session header, call options and query
        // options.
        System.out.println("Invoking queryMore...");
        java.lang.String queryMore_queryLocator = "";
        com.sforce.soap.partner.SessionHeader queryMore_sessionHeader = null;
        com.sforce.soap.partner.CallOptions queryMore_callOptions = null;
        com.sforce.soap.partner.QueryOptions queryMore_queryOptions = null;
        try {
            // Returns a QueryResult, the same result type as query and queryAll.
            com.sforce.soap.partner.QueryResult _queryMore__return = port.queryMore(queryMore_queryLocator, queryMore_sessionHeader, queryMore_callOptions, queryMore_queryOptions);
            System.out.println("queryMore.result=" + _queryMore__return);

        } catch (InvalidFieldFault e) { 
            // Four fault types, with InvalidQueryLocatorFault last, matching the locator string
            // argument.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (MalformedQueryFault e) { 
            System.out.println("Expected exception: MalformedQueryFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidQueryLocatorFault e) {
            System.out.println("Expected exception: InvalidQueryLocatorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Takes a null list of object type names rather than a single name, then four null headers
        // ending with locale options.
        System.out.println("Invoking describeSObjects...");
        java.util.List describeSObjects_sObjectTypes = null;
        com.sforce.soap.partner.SessionHeader describeSObjects_sessionHeader = null;
        com.sforce.soap.partner.CallOptions describeSObjects_callOptions = null;
        com.sforce.soap.partner.PackageVersionHeader describeSObjects_packageVersionHeader = null;
        com.sforce.soap.partner.LocaleOptions describeSObjects_localeOptions = null;
        try {
            // The returned raw list is printed whole.
            java.util.List _describeSObjects__return = port.describeSObjects(describeSObjects_sObjectTypes, describeSObjects_sessionHeader, describeSObjects_callOptions, describeSObjects_packageVersionHeader, describeSObjects_localeOptions);
            System.out.println("describeSObjects.result=" + _describeSObjects__return);

        } catch (InvalidSObjectFault e) { 
            // Two fault types are handled, as in describeSObject.
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends a null id list with null session header and call options.
        System.out.println("Invoking emptyRecycleBin...");
        java.util.List emptyRecycleBin_ids = null;
        com.sforce.soap.partner.SessionHeader emptyRecycleBin_sessionHeader = null;
        com.sforce.soap.partner.CallOptions emptyRecycleBin_callOptions = null;
        try {
            // The returned raw list is printed through its toString.
            java.util.List _emptyRecycleBin__return = port.emptyRecycleBin(emptyRecycleBin_ids, emptyRecycleBin_sessionHeader, emptyRecycleBin_callOptions);
            System.out.println("emptyRecycleBin.result=" + _emptyRecycleBin__return);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // The only write call here whose first argument is a string, the external id field name,
        // sent empty; the null request list comes second.
        System.out.println("Invoking upsert...");
        java.lang.String upsertExternalIDFieldName = "";
        java.util.List upsertUpsertRequest = null;
        com.sforce.soap.partner.SessionHeader upsertSessionHeader = null;
        com.sforce.soap.partner.CallOptions upsertCallOptions = null;
        com.sforce.soap.partner.AssignmentRuleHeader upsertAssignmentRuleHeader = null;
        com.sforce.soap.partner.MruHeader upsertMruHeader = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader upsertAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader upsertDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader upsertStreamingEnabledHeader = null;
        com.sforce.soap.partner.AllOrNoneHeader upsertAllOrNoneHeader = null;
        com.sforce.soap.partner.DebuggingHeader upsertDebuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader upsertPackageVersionHeader = null;
        com.sforce.soap.partner.EmailHeader upsertEmailHeader = null;
        // The Holder is again the last argument, fourteenth in this call.
        Holder<com.sforce.soap.partner.DebuggingInfoResult> upsertDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Fourteen arguments: field name, request list, eleven null headers and the Holder.
            java.util.List _upsert__return = port.upsert(upsertExternalIDFieldName, upsertUpsertRequest, upsertSessionHeader, upsertCallOptions, upsertAssignmentRuleHeader, upsertMruHeader, upsertAllowFieldTruncationHeader, upsertDisableFeedTrackingHeader, upsertStreamingEnabledHeader, upsertAllOrNoneHeader, upsertDebuggingHeader, upsertPackageVersionHeader, upsertEmailHeader, upsertDebuggingInfo);
            System.out.println("upsert.result=" + _upsert__return);
            System.out.println("upsert._upsert_debuggingInfo=" + upsertDebuggingInfo.value);

        } catch (InvalidFieldFault e) { 
            // Same four-fault pattern as create and update.
            System.out.println("Expected exception: InvalidFieldFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidSObjectFault e) { 
            System.out.println("Expected exception: InvalidSObjectFault has occurred.");
            System.out.println(e.toString());
        } catch (InvalidIdFault e) { 
            System.out.println("Expected exception: InvalidIdFault has occurred.");
            System.out.println(e.toString());
        } catch (UnexpectedErrorFault e) { 
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Sends a null list of lead conversions, six null headers and the debugging Holder.
        System.out.println("Invoking convertLead...");
        java.util.List convertLead_leadConverts = null;
        com.sforce.soap.partner.SessionHeader convertLead_sessionHeader = null;
        com.sforce.soap.partner.CallOptions convertLead_callOptions = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader convertLead_allowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader convertLead_disableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader convertLead_streamingEnabledHeader = null;
        com.sforce.soap.partner.DebuggingHeader convertLead_debuggingHeader = null;
        com.sforce.soap.partner.PackageVersionHeader convertLead_packageVersionHeader = null;
        Holder<com.sforce.soap.partner.DebuggingInfoResult> convertLead_debuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Nine arguments, with the same header set as process in the same order.
            java.util.List _convertLead__return = port.convertLead(convertLead_leadConverts, convertLead_sessionHeader, convertLead_callOptions, convertLead_allowFieldTruncationHeader, convertLead_disableFeedTrackingHeader, convertLead_streamingEnabledHeader, convertLead_debuggingHeader, convertLead_packageVersionHeader, convertLead_debuggingInfo);
            System.out.println("convertLead.result=" + _convertLead__return);
            System.out.println("convertLead._convertLead_debuggingInfo=" + convertLead_debuggingInfo.value);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        // Its header order differs from the other write calls: package version, user territory
        // delete and email headers come before the truncation, feed tracking, streaming,
        // all-or-none and debugging headers.
        System.out.println("Invoking delete...");
        java.util.List deleteIds = null;
        com.sforce.soap.partner.SessionHeader deleteSessionHeader = null;
        com.sforce.soap.partner.CallOptions deleteCallOptions = null;
        com.sforce.soap.partner.PackageVersionHeader deletePackageVersionHeader = null;
        // UserTerritoryDeleteHeader is a parameter of this call only.
        com.sforce.soap.partner.UserTerritoryDeleteHeader deleteUserTerritoryDeleteHeader = null;
        com.sforce.soap.partner.EmailHeader deleteEmailHeader = null;
        com.sforce.soap.partner.AllowFieldTruncationHeader deleteAllowFieldTruncationHeader = null;
        com.sforce.soap.partner.DisableFeedTrackingHeader deleteDisableFeedTrackingHeader = null;
        com.sforce.soap.partner.StreamingEnabledHeader deleteStreamingEnabledHeader = null;
        com.sforce.soap.partner.AllOrNoneHeader deleteAllOrNoneHeader = null;
        com.sforce.soap.partner.DebuggingHeader deleteDebuggingHeader = null;
        Holder<com.sforce.soap.partner.DebuggingInfoResult> deleteDebuggingInfo = new Holder<com.sforce.soap.partner.DebuggingInfoResult>();
        try {
            // Twelve arguments; because each header has its own type, putting one in the wrong
            // position fails to compile, but the null literal values would not reveal it at run
            // time.
            java.util.List _delete__return = port.delete(deleteIds, deleteSessionHeader, deleteCallOptions, deletePackageVersionHeader, deleteUserTerritoryDeleteHeader, deleteEmailHeader, deleteAllowFieldTruncationHeader, deleteDisableFeedTrackingHeader, deleteStreamingEnabledHeader, deleteAllOrNoneHeader, deleteDebuggingHeader, deleteDebuggingInfo);
            System.out.println("delete.result=" + _delete__return);
            System.out.println("delete._delete_debuggingInfo=" + deleteDebuggingInfo.value);

        } catch (UnexpectedErrorFault e) { 
            // Only UnexpectedErrorFault is handled, so this is the last chance for a message
            // before exit.
            System.out.println("Expected exception: UnexpectedErrorFault has occurred.");
            System.out.println(e.toString());
        }
        }

        // Reached only when no exception has left main; it ends the JVM with status 0 even if
        // threads started by the web service runtime are still alive.
        System.exit(0);
    }

}
