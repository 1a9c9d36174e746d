/*
 * STAND-IN, not part of the product: the partner SOAP service, for trying and testing
 * Soap_Soap_Client on this machine. It publishes the Soap port generated from partner.wsdl on
 * 127.0.0.1 and answers from a small in-memory store of records (type, id, name) that starts with
 * the one user given on its command line.
 */
package stubs.soap;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import com.sforce.soap.partner.*;

/**
 * Usage: SoapStandIn port user password. Login takes that user and password and opens a session;
 * a call that sends a SessionHeader must name an open session, one that sends none is answered too.
 * A call missing an input it needs answers with a fault the client catches for it; deleted records
 * go to a recycle bin until undeleted or emptied.
 */
@WebService(serviceName = "SforceService", portName = "Soap", targetNamespace = "urn:partner.soap.sforce.com",
	endpointInterface = "com.sforce.soap.partner.Soap", wsdlLocation = "classpath:partner.wsdl")
public class SoapStandIn implements Soap
{
	static final List<String> FIELDS = List.of("Id", "Type", "Name");
	/**
	 * Only the plain form SELECT fields FROM type, with nothing after the type, matches this
	 * pattern. A WHERE, ORDER BY or LIMIT clause therefore ends in MALFORMED_QUERY, unlike the
	 * real query language, which accepts those clauses.
	 */
	static final Pattern QUERY = Pattern.compile("(?i)select\\s+(.+?)\\s+from\\s+(\\w+)\\s*");
	static final Pattern SEARCH = Pattern.compile("(?i)find\\s+\\{([^}]*)\\}.*");

	static class Entry
	{
		final SObject record;
		long modified = System.currentTimeMillis();
		boolean deleted;

		Entry(SObject record)
		{
			this.record = record;
		}
	}

	final Map<String, Entry> store = new ConcurrentHashMap<String, Entry>();
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	final AtomicLong lastId = new AtomicLong();
	final String user;
	final String userId;
	volatile String password;

	public static void main(String[] args)
	{
		if (args.length < 3)
		{
			System.err.println("usage: SoapStandIn port user password");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		start(port, args[1], args[2]);
		System.out.println("SOAP stand-in listening, WSDL at " + address(port) + "?wsdl");
	}

	public static String address(int port)
	{
		return "http://127.0.0.1:" + port + "/services/Soap";
	}

	public static Endpoint start(int port, String user, String password)
	{
		return Endpoint.publish(address(port), new SoapStandIn(user, password));
	}

	public SoapStandIn(String user, String password)
	{
		this.user = user;
		this.password = password;
		userId = add(record("User", user)).getId();
	}

	static SObject record(String type, String name)
	{
		SObject r = new SObject();
		r.setType(type);
		r.setName(name);
		return r;
	}

	SObject add(SObject r)
	{
		// Ids here are a 15-digit, zero-padded count shared by every type, so the first record
		// made is 000000000000001. Real record ids are alphanumeric and begin with a prefix for
		// the object type.
		r.setId(String.format("%015d", lastId.incrementAndGet()));
		store.put(r.getId(), new Entry(r));
		return r;
	}

	static <T extends Exception> T fault(Class<T> kind, String code, String message)
	{
		ApiFault info = new ApiFault();
		info.setExceptionCode(code);
		info.setExceptionMessage(message);
		try
		{
			return kind.getConstructor(String.class, ApiFault.class).newInstance(code + ": " + message, info);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Fails with kind when value is null, empty or an empty list. */
	static <T extends Exception> void need(Object value, String what, Class<T> kind) throws T
	{
		if (value == null || "".equals(value) || value instanceof List && ((List<?>) value).isEmpty())
			throw fault(kind, "MISSING_ARGUMENT", what + " not specified");
	}

	void session(SessionHeader header) throws UnexpectedErrorFault
	{
		// A call with no header, or with a header whose id is null, passes this check. Only an id
		// that names no open session is refused, whereas the real service refuses any call that
		// lacks a valid session.
		if (header != null && header.getSessionId() != null && !sessions.contains(header.getSessionId()))
			throw fault(UnexpectedErrorFault.class, "INVALID_SESSION_ID", "no open session " + header.getSessionId());
	}

	/** The entry of id: a live record, or one in the recycle bin when deleted is true. */
	<T extends Exception> Entry find(String id, boolean deleted, Class<T> kind) throws T
	{
		Entry e = store.get(String.valueOf(id));
		if (e == null || e.deleted != deleted)
			throw fault(kind, "INVALID_ID_FIELD", (deleted ? "no deleted record " : "no record ") + id);
		return e;
	}

	/** The types of the live records. */
	List<String> types()
	{
		Set<String> types = new TreeSet<String>();
		for (Entry e : store.values())
			if (!e.deleted)
				types.add(e.record.getType());
		return new ArrayList<String>(types);
	}

	<T extends Exception> String type(String type, Class<T> kind) throws T
	{
		need(type, "sObject type", kind);
		// A type counts as known only while at least one live record of it is in the store. A type
		// that has no records, or only deleted ones, fails here with INVALID_TYPE. The real
		// service can describe and query every defined type even when it holds no rows.
		if (!types().contains(type))
			throw fault(kind, "INVALID_TYPE", "no records of type " + type);
		return type;
	}

	static void fields(String fieldList) throws InvalidFieldFault
	{
		need(fieldList, "field list", InvalidFieldFault.class);
		for (String field : fieldList.split(","))
			if (!FIELDS.stream().anyMatch(field.trim()::equalsIgnoreCase))
				throw fault(InvalidFieldFault.class, "INVALID_FIELD", "no field " + field.trim() + ", only " + FIELDS);
	}

	static void debug(Holder<DebuggingInfoResult> holder, String log)
	{
		holder.value = new DebuggingInfoResult();
		holder.value.setDebugLog(log);
	}

	List<SObject> records(List<String> ids, boolean deleted) throws UnexpectedErrorFault
	{
		need(ids, "ids", UnexpectedErrorFault.class);
		List<SObject> records = new ArrayList<SObject>();
		for (String id : ids)
			records.add(find(id, deleted, UnexpectedErrorFault.class).record);
		return records;
	}

	void changed(SObject r, boolean deleted)
	{
		Entry e = store.get(r.getId());
		e.deleted = deleted;
		e.modified = System.currentTimeMillis();
	}

	@Override
	public LoginResult login(String username, String password, LoginScopeHeader scope, CallOptions co) throws LoginFault
	{
		need(username, "username", LoginFault.class);
		need(password, "password", LoginFault.class);
		if (!username.equals(user) || !password.equals(this.password))
			throw fault(LoginFault.class, "INVALID_LOGIN", "invalid username or password");
		LoginResult result = new LoginResult();
		result.setSessionId(UUID.randomUUID().toString());
		result.setUserId(userId);
		sessions.add(result.getSessionId());
		return result;
	}

	@Override
	public void logout(SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		if (session != null && session.getSessionId() != null)
			sessions.remove(session.getSessionId());
	}

	@Override
	public List<String> invalidateSessions(List<String> sessionIds, SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		need(sessionIds, "session ids", UnexpectedErrorFault.class);
		List<String> invalidated = new ArrayList<String>();
		for (String id : sessionIds)
			if (sessions.remove(id))
				invalidated.add(id);
		return invalidated;
	}

	@Override
	public GetUserInfoResult getUserInfo(SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		GetUserInfoResult result = new GetUserInfoResult();
		result.setUserId(userId);
		result.setUserName(user);
		return result;
	}

	<T extends Exception> void user(String id, Class<T> kind) throws T
	{
		need(id, "user id", kind);
		if (!id.equals(userId))
			throw fault(kind, "INVALID_ID_FIELD", "no user " + id);
	}

	@Override
	public SetPasswordResult setPassword(String userId, String password, SessionHeader session, CallOptions co)
		throws InvalidIdFault, InvalidNewPasswordFault, UnexpectedErrorFault
	{
		session(session);
		user(userId, InvalidIdFault.class);
		need(password, "new password", InvalidNewPasswordFault.class);
		this.password = password;
		return new SetPasswordResult();
	}

	@Override
	public ResetPasswordResult resetPassword(String userId, SessionHeader session, CallOptions co, EmailHeader eh)
		throws InvalidIdFault, UnexpectedErrorFault
	{
		session(session);
		user(userId, InvalidIdFault.class);
		password = Long.toString(System.nanoTime(), 36);
		ResetPasswordResult result = new ResetPasswordResult();
		result.setPassword(password);
		return result;
	}

	@Override
	public GetServerTimestampResult getServerTimestamp(SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		GetServerTimestampResult result = new GetServerTimestampResult();
		try
		{
			result.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		}
		catch (Exception e)
		{
			throw fault(UnexpectedErrorFault.class, "UNKNOWN_EXCEPTION", e.toString());
		}
		return result;
	}

	@Override
	public DescribeGlobalResult describeGlobal(SessionHeader session, CallOptions co, PackageVersionHeader pv) throws UnexpectedErrorFault
	{
		session(session);
		DescribeGlobalResult result = new DescribeGlobalResult();
		result.getSObjectTypes().addAll(types());
		return result;
	}

	@Override
	public DescribeSoftphoneLayoutResult describeSoftphoneLayout(SessionHeader session, CallOptions co, PackageVersionHeader pv)
		throws UnexpectedErrorFault
	{
		session(session);
		DescribeSoftphoneLayoutResult result = new DescribeSoftphoneLayoutResult();
		result.getCallTypes().addAll(types());
		return result;
	}

	@Override
	public List<String> describeTabs(SessionHeader session, CallOptions co, PackageVersionHeader pv) throws UnexpectedErrorFault
	{
		session(session);
		return types();
	}

	@Override
	public List<String> describeSearchScopeOrder(SessionHeader session, CallOptions co, PackageVersionHeader pv) throws UnexpectedErrorFault
	{
		session(session);
		return types();
	}

	@Override
	public DescribeSObjectResult describeSObject(String sObjectType, SessionHeader session, CallOptions co, PackageVersionHeader pv,
		LocaleOptions lo) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		DescribeSObjectResult result = new DescribeSObjectResult();
		result.setName(type(sObjectType, InvalidSObjectFault.class));
		// Every type describes the same three fields, Id, Type and Name, rather than its own field
		// definitions.
		result.getFields().addAll(FIELDS);
		return result;
	}

	@Override
	public List<DescribeSObjectResult> describeSObjects(List<String> sObjectTypes, SessionHeader session, CallOptions co,
		PackageVersionHeader pv, LocaleOptions lo) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		need(sObjectTypes, "sObject types", InvalidSObjectFault.class);
		List<DescribeSObjectResult> results = new ArrayList<DescribeSObjectResult>();
		for (String type : sObjectTypes)
			results.add(describeSObject(type, session, co, pv, lo));
		return results;
	}

	@Override
	public DescribeLayoutResult describeLayout(String sObjectType, List<String> recordTypeIds, SessionHeader session, CallOptions co,
		PackageVersionHeader pv) throws InvalidSObjectFault, InvalidIdFault, UnexpectedErrorFault
	{
		session(session);
		type(sObjectType, InvalidSObjectFault.class);
		DescribeLayoutResult result = new DescribeLayoutResult();
		if (recordTypeIds != null)
			for (String id : recordTypeIds)
				result.getRecordTypeIds().add(find(id, false, InvalidIdFault.class).record.getId());
		result.getFields().addAll(FIELDS);
		return result;
	}

	/** The records of type, with those in the recycle bin when all is true. */
	List<SObject> of(String type, boolean all)
	{
		List<SObject> records = new ArrayList<SObject>();
		for (Entry e : store.values())
			if (e.record.getType().equals(type) && (all || !e.deleted))
				records.add(e.record);
		return records;
	}

	/** Data category groups are the records of type DataCategoryGroup; they apply to every type. */
	@Override
	public List<SObject> describeDataCategoryGroups(List<String> sObjectTypes, SessionHeader session, CallOptions co,
		PackageVersionHeader pv, LocaleOptions lo) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(sObjectTypes, "sObject types", InvalidSObjectFault.class);
		for (String type : sObjectTypes)
			type(type, InvalidSObjectFault.class);
		return of("DataCategoryGroup", false);
	}

	/** The groups named; they have no sub-categories, so topCategoriesOnly changes nothing. */
	@Override
	public List<SObject> describeDataCategoryGroupStructures(List<String> groups, boolean topCategoriesOnly, SessionHeader session,
		CallOptions co, PackageVersionHeader pv, LocaleOptions lo) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(groups, "data category groups", InvalidSObjectFault.class);
		List<SObject> structures = new ArrayList<SObject>();
		for (String name : groups)
		{
			for (SObject group : of("DataCategoryGroup", false))
				if (group.getName().equals(name))
					structures.add(group);
			if (structures.isEmpty() || !structures.get(structures.size() - 1).getName().equals(name))
				throw fault(InvalidSObjectFault.class, "INVALID_TYPE", "no data category group " + name);
		}
		return structures;
	}

	@Override
	public List<SObject> retrieve(String fieldList, String sObjectType, List<String> ids, SessionHeader session, CallOptions co,
		QueryOptions qo, MruHeader mru, PackageVersionHeader pv) throws InvalidFieldFault, InvalidSObjectFault, InvalidIdFault, UnexpectedErrorFault
	{
		session(session);
		fields(fieldList);
		type(sObjectType, InvalidSObjectFault.class);
		need(ids, "ids", InvalidIdFault.class);
		List<SObject> records = new ArrayList<SObject>();
		for (String id : ids)
		{
			SObject r = find(id, false, InvalidIdFault.class).record;
			if (!r.getType().equals(sObjectType))
				throw fault(InvalidIdFault.class, "INVALID_ID_FIELD", id + " is a " + r.getType());
			records.add(r);
		}
		return records;
	}

	QueryResult query(String queryString, boolean all, SessionHeader session)
		throws MalformedQueryFault, InvalidFieldFault, InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(queryString, "query", MalformedQueryFault.class);
		Matcher m = QUERY.matcher(queryString);
		if (!m.matches())
			throw fault(MalformedQueryFault.class, "MALFORMED_QUERY", "expected SELECT fields FROM type: " + queryString);
		fields(m.group(1));
		String type = type(m.group(2), InvalidSObjectFault.class);
		QueryResult result = new QueryResult();
		// The result holds whole records whatever fields were selected, since the field list is
		// only checked against FIELDS and never used to trim the records.
		result.getRecords().addAll(of(type, all));
		return result;
	}

	@Override
	public QueryResult query(String queryString, SessionHeader session, CallOptions co, QueryOptions qo, MruHeader mru,
		PackageVersionHeader pv) throws MalformedQueryFault, InvalidFieldFault, InvalidSObjectFault, UnexpectedErrorFault
	{
		return query(queryString, false, session);
	}

	@Override
	public QueryResult queryAll(String queryString, SessionHeader session, CallOptions co, QueryOptions qo)
		throws MalformedQueryFault, InvalidFieldFault, InvalidSObjectFault, UnexpectedErrorFault
	{
		return query(queryString, true, session);
	}

	/** Every query is answered in one batch, so the stand-in holds no query locators. */
	@Override
	public QueryResult queryMore(String queryLocator, SessionHeader session, CallOptions co, QueryOptions qo)
		throws InvalidQueryLocatorFault, UnexpectedErrorFault
	{
		session(session);
		need(queryLocator, "query locator", InvalidQueryLocatorFault.class);
		throw fault(InvalidQueryLocatorFault.class, "INVALID_QUERY_LOCATOR", "no open query " + queryLocator);
	}

	@Override
	public SearchResult search(String searchString, SessionHeader session, CallOptions co, PackageVersionHeader pv)
		throws MalformedSearchFault, UnexpectedErrorFault
	{
		session(session);
		need(searchString, "search", MalformedSearchFault.class);
		Matcher m = SEARCH.matcher(searchString);
		if (!m.matches())
			throw fault(MalformedSearchFault.class, "MALFORMED_SEARCH", "expected FIND {text}: " + searchString);
		SearchResult result = new SearchResult();
		// Only Name is searched, as a case-insensitive substring. Anything after the closing
		// brace, such as IN or RETURNING clauses, matches the pattern's trailing .* and is
		// ignored, where real search honours those clauses and looks across several fields.
		for (Entry e : store.values())
			if (!e.deleted && e.record.getName() != null && e.record.getName().toLowerCase().contains(m.group(1).toLowerCase()))
				result.getRecords().add(e.record);
		return result;
	}

	List<String> changes(String sObjectType, XMLGregorianCalendar start, XMLGregorianCalendar end, boolean deleted)
		throws InvalidSObjectFault, UnexpectedErrorFault
	{
		type(sObjectType, InvalidSObjectFault.class);
		need(start, "start date", UnexpectedErrorFault.class);
		need(end, "end date", UnexpectedErrorFault.class);
		List<String> ids = new ArrayList<String>();
		for (Entry e : store.values())
			if (e.deleted == deleted && e.record.getType().equals(sObjectType)
				&& e.modified >= start.toGregorianCalendar().getTimeInMillis() && e.modified <= end.toGregorianCalendar().getTimeInMillis())
				ids.add(e.record.getId());
		return ids;
	}

	@Override
	public GetUpdatedResult getUpdated(String sObjectType, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate,
		SessionHeader session, CallOptions co) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		GetUpdatedResult result = new GetUpdatedResult();
		result.getIds().addAll(changes(sObjectType, startDate, endDate, false));
		return result;
	}

	@Override
	public GetDeletedResult getDeleted(String sObjectType, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate,
		SessionHeader session, CallOptions co) throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		GetDeletedResult result = new GetDeletedResult();
		result.getIds().addAll(changes(sObjectType, startDate, endDate, true));
		return result;
	}

	@Override
	public List<SObject> create(List<SObject> sObjects, SessionHeader session, CallOptions co, AssignmentRuleHeader arh, MruHeader mru,
		AllowFieldTruncationHeader aft, DisableFeedTrackingHeader dft, StreamingEnabledHeader se, AllOrNoneHeader aon,
		DebuggingHeader dh, PackageVersionHeader pv, EmailHeader eh, Holder<DebuggingInfoResult> debuggingInfo)
		throws InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(sObjects, "sObjects", InvalidSObjectFault.class);
		for (SObject r : sObjects)
			need(r.getType(), "sObject type", InvalidSObjectFault.class);
		for (SObject r : sObjects)
			add(r);
		debug(debuggingInfo, "created " + sObjects.size() + " records");
		return sObjects;
	}

	@Override
	public List<SObject> update(List<SObject> sObjects, SessionHeader session, CallOptions co, AssignmentRuleHeader arh, MruHeader mru,
		AllowFieldTruncationHeader aft, DisableFeedTrackingHeader dft, StreamingEnabledHeader se, AllOrNoneHeader aon,
		DebuggingHeader dh, PackageVersionHeader pv, EmailHeader eh, Holder<DebuggingInfoResult> debuggingInfo)
		throws InvalidIdFault, UnexpectedErrorFault
	{
		session(session);
		need(sObjects, "sObjects", InvalidIdFault.class);
		List<SObject> updated = new ArrayList<SObject>();
		for (SObject r : sObjects)
			updated.add(find(r.getId(), false, InvalidIdFault.class).record);
		for (int i = 0; i < updated.size(); i++)
		{
			if (sObjects.get(i).getName() != null)
				updated.get(i).setName(sObjects.get(i).getName());
			changed(updated.get(i), false);
		}
		debug(debuggingInfo, "updated " + updated.size() + " records");
		return updated;
	}

	/** Matches each record to a live one of its type by Id or Name; updates that one or creates it. */
	@Override
	public List<SObject> upsert(String externalIDFieldName, List<SObject> sObjects, SessionHeader session, CallOptions co,
		AssignmentRuleHeader arh, MruHeader mru, AllowFieldTruncationHeader aft, DisableFeedTrackingHeader dft,
		StreamingEnabledHeader se, AllOrNoneHeader aon, DebuggingHeader dh, PackageVersionHeader pv, EmailHeader eh,
		Holder<DebuggingInfoResult> debuggingInfo) throws InvalidFieldFault, InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(externalIDFieldName, "external id field", InvalidFieldFault.class);
		boolean byId = externalIDFieldName.equalsIgnoreCase("Id");
		if (!byId && !externalIDFieldName.equalsIgnoreCase("Name"))
			throw fault(InvalidFieldFault.class, "INVALID_FIELD", "no external id field " + externalIDFieldName);
		need(sObjects, "sObjects", InvalidSObjectFault.class);
		List<SObject> results = new ArrayList<SObject>();
		for (SObject r : sObjects)
		{
			need(r.getType(), "sObject type", InvalidSObjectFault.class);
			SObject match = null;
			for (Entry e : store.values())
				if (!e.deleted && e.record.getType().equals(r.getType())
					&& String.valueOf(byId ? r.getId() : r.getName()).equals(byId ? e.record.getId() : e.record.getName()))
					match = e.record;
			if (match == null)
				results.add(add(r));
			else
			{
				match.setName(r.getName());
				changed(match, false);
				results.add(match);
			}
		}
		debug(debuggingInfo, "upserted " + results.size() + " records by " + externalIDFieldName);
		return results;
	}

	/** Merges the records of the later ids into the first one, which is kept; the others are deleted. */
	@Override
	public List<SObject> merge(List<String> ids, SessionHeader session, CallOptions co, AssignmentRuleHeader arh, MruHeader mru,
		AllowFieldTruncationHeader aft, DisableFeedTrackingHeader dft, StreamingEnabledHeader se, DebuggingHeader dh,
		PackageVersionHeader pv, EmailHeader eh, Holder<DebuggingInfoResult> debuggingInfo) throws InvalidIdFault, InvalidSObjectFault, UnexpectedErrorFault
	{
		session(session);
		need(ids, "ids", InvalidIdFault.class);
		SObject master = find(ids.get(0), false, InvalidIdFault.class).record;
		List<SObject> merged = new ArrayList<SObject>();
		for (String id : ids.subList(1, ids.size()))
		{
			merged.add(find(id, false, InvalidIdFault.class).record);
			if (!merged.get(merged.size() - 1).getType().equals(master.getType()))
				throw fault(InvalidSObjectFault.class, "INVALID_TYPE", id + " is not a " + master.getType());
		}
		for (SObject r : merged)
			changed(r, true);
		changed(master, false);
		debug(debuggingInfo, "merged " + merged.size() + " records into " + master.getId());
		return List.of(master);
	}

	@Override
	public List<String> delete(List<String> ids, SessionHeader session, CallOptions co, PackageVersionHeader pv,
		UserTerritoryDeleteHeader utd, EmailHeader eh, AllowFieldTruncationHeader aft, DisableFeedTrackingHeader dft,
		StreamingEnabledHeader se, AllOrNoneHeader aon, DebuggingHeader dh, Holder<DebuggingInfoResult> debuggingInfo)
		throws UnexpectedErrorFault
	{
		session(session);
		for (SObject r : records(ids, false))
			changed(r, true);
		debug(debuggingInfo, "moved " + ids.size() + " records to the recycle bin");
		return ids;
	}

	@Override
	public List<SObject> undelete(List<String> ids, SessionHeader session, CallOptions co, AllowFieldTruncationHeader aft,
		DisableFeedTrackingHeader dft, StreamingEnabledHeader se, AllOrNoneHeader aon, DebuggingHeader dh, PackageVersionHeader pv,
		Holder<DebuggingInfoResult> debuggingInfo) throws UnexpectedErrorFault
	{
		session(session);
		List<SObject> records = records(ids, true);
		for (SObject r : records)
			changed(r, false);
		debug(debuggingInfo, "restored " + records.size() + " records from the recycle bin");
		return records;
	}

	@Override
	public List<String> emptyRecycleBin(List<String> ids, SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		for (SObject r : records(ids, true))
			store.remove(r.getId());
		return ids;
	}

	/** Submits the records for approval: each must exist; the stand-in has no approval steps. */
	@Override
	public List<SObject> process(List<String> ids, SessionHeader session, CallOptions co, AllowFieldTruncationHeader aft,
		DisableFeedTrackingHeader dft, StreamingEnabledHeader se, DebuggingHeader dh, PackageVersionHeader pv,
		Holder<DebuggingInfoResult> debuggingInfo) throws InvalidIdFault, UnexpectedErrorFault
	{
		session(session);
		need(ids, "ids", InvalidIdFault.class);
		List<SObject> records = new ArrayList<SObject>();
		for (String id : ids)
			records.add(find(id, false, InvalidIdFault.class).record);
		debug(debuggingInfo, "submitted " + records.size() + " records");
		return records;
	}

	/** Turns Lead records into Contact records. */
	@Override
	public List<SObject> convertLead(List<String> ids, SessionHeader session, CallOptions co, AllowFieldTruncationHeader aft,
		DisableFeedTrackingHeader dft, StreamingEnabledHeader se, DebuggingHeader dh, PackageVersionHeader pv,
		Holder<DebuggingInfoResult> debuggingInfo) throws UnexpectedErrorFault
	{
		session(session);
		List<SObject> leads = records(ids, false);
		for (SObject r : leads)
			if (!r.getType().equals("Lead"))
				throw fault(UnexpectedErrorFault.class, "INVALID_TYPE", r.getId() + " is not a Lead");
		for (SObject r : leads)
		{
			r.setType("Contact");
			changed(r, false);
		}
		debug(debuggingInfo, "converted " + leads.size() + " leads");
		return leads;
	}

	/** Keeps each message text as an EmailMessage record. */
	@Override
	public List<SObject> sendEmail(List<String> messages, SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		need(messages, "messages", UnexpectedErrorFault.class);
		List<SObject> sent = new ArrayList<SObject>();
		for (String text : messages)
			sent.add(add(record("EmailMessage", text)));
		return sent;
	}

	@Override
	public List<SObject> sendEmailMessage(List<String> ids, SessionHeader session, CallOptions co) throws UnexpectedErrorFault
	{
		session(session);
		List<SObject> messages = records(ids, false);
		for (SObject r : messages)
			if (!r.getType().equals("EmailMessage"))
				throw fault(UnexpectedErrorFault.class, "INVALID_TYPE", r.getId() + " is not an EmailMessage");
		return messages;
	}
}
