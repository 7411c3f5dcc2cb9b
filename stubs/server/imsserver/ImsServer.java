// Stand-in for the app's incident web service, which can't be had here: a small working
// replacement that answers every call the app makes, computing each answer from its seed data
// (stubs/server/seed.json) and keeping what the app changes while it runs. Loopback only.
package imsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class ImsServer {

    /** Where the seed lies, relative to the project's root. */
    public static final Path SEED = Paths.get("stubs/server/seed.json");

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private int requestCount;
    /** Every mail SendEmailNotification was asked to send, in order. */
    public final List<JsonObject> outbox = new ArrayList<>();

    private ImsServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (has(user.getAsJsonObject(), "Token")) {
                tokens.put(user.getAsJsonObject().get("Token").getAsString(), user.getAsJsonObject());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on a loopback port; 0 takes a free one. */
    public static ImsServer start(int port) throws IOException {
        return new ImsServer(port);
    }

    /** The service address to give the app. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** How many calls have reached the server. */
    public synchronized int requestCount() {
        return requestCount;
    }

    /** The seed's data as the server holds it now. */
    public JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        ImsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Incident service stand-in at " + server.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        int status = 200;
        String body;
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            JsonElement answer;
            if (path.equals("/home/getfileversion")) {
                JsonObject version = new JsonObject();
                version.addProperty("version", data.get("version").getAsString());
                answer = version;
            } else if (path.equals("/security/login")) {
                answer = login(params, true);
            } else if (path.equals("/security/loginsso")) {
                answer = login(params, false);
            } else if (path.startsWith("/sso/")) {
                portal(exchange, path, params);
                return;
            } else {
                JsonObject user = tokens.get(params.get("Token"));
                if (user == null) {
                    status = 401;
                    answer = message("Unknown or missing token.");
                } else {
                    answer = home(path, params, user);
                    if (answer == null) {
                        status = 404;
                        answer = message("No such call: " + path);
                    }
                }
            }
            body = answer.toString();
        } catch (RuntimeException e) {
            status = 400;
            body = message("Bad request: " + e).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The sign-on portal stand-in: a page where the user enters a user name of the organisation;
     * a known name is sent on to /sso/done with it as sso_username, which the app's sign-on
     * screen picks up.
     */
    private void portal(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String org = params.getOrDefault("OrganizationName", "");
        String html;
        if (path.equals("/sso/signin")) {
            JsonObject user = first("users", u -> str(u, "Organization").equalsIgnoreCase(org)
                    && str(u, "UserName").equalsIgnoreCase(params.getOrDefault("UserName", "")));
            if (user != null) {
                exchange.getResponseHeaders().set("Location", "/sso/done?sso_username=" + str(user, "UserName"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            html = "<p>Unknown user.</p>";
        } else if (path.equals("/sso/done")) {
            html = "<p>Signed in as " + params.get("sso_username") + ".</p>";
        } else {
            html = "<form action=\"/sso/signin\"><input type=\"hidden\" name=\"OrganizationName\" value=\"" + org
                    + "\"><p>" + org + " sign-on</p><input name=\"UserName\" placeholder=\"User name\"><button>Sign in</button></form>";
        }
        byte[] bytes = ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query string's values, and the top-level values of a JSON body (the body wins). */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                params.put("_body", text);
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        params.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
        return params;
    }

    private JsonObject login(Map<String, String> params, boolean withPassword) {
        JsonObject user = first("users", u -> str(u, "Organization").equalsIgnoreCase(params.getOrDefault("OrganizationName", ""))
                && str(u, "UserName").equalsIgnoreCase(params.getOrDefault("UserName", ""))
                && (!withPassword || str(u, "Password").equals(params.get("Password")) && has(u, "Password")));
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("Token", "");
            answer.addProperty("AuthenticationMessage", "Authentication failed");
            return answer;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject org = org(user);
        answer.addProperty("Token", token);
        answer.addProperty("AuthenticationMessage", "Authentication successful");
        answer.addProperty("OrganizationName", str(org, "OrganizationName"));
        for (String key : Arrays.asList("UserName", "Position", "Salutation", "EmailAddress", "StaffId")) {
            answer.add(key, user.get(key));
        }
        answer.add("ImageString", JsonNull.INSTANCE);
        answer.add("OrganisationImage", org.get("OrganisationImage"));
        answer.add("IsOfflineUser", user.get("IsOfflineUser"));
        return answer;
    }

    /** The /Home calls of a known user; null for a call the service does not have. */
    private JsonElement home(String path, Map<String, String> p, JsonObject user) {
        String org = str(user, "Organization");
        switch (path) {
            case "/home/getquickupdateinfo":
                return quickUpdate(p.get("QuickUpdateType"), user, intOf(p.get("Page"), 1), intOf(p.get("PageSize"), 10));
            case "/home/getentitydetailviewmodelformobile":
                return tabs(incident(p.get("entityDataId"), org));
            case "/home/getincidentactions":
                return incidentActions(incident(p.get("id"), org), user);
            case "/home/getentitydocuments":
                return incidentDocuments(incident(p.get("id"), org), user);
            case "/home/getentitylinks": {
                JsonArray links = new JsonArray();
                JsonObject incident = incident(p.get("id"), org);
                for (JsonObject l : all("linkages", l -> incident != null && num(l, "IncidentId") == num(incident, "IncidentId"))) {
                    JsonObject link = l.deepCopy();
                    link.addProperty("EntityId", num(incident, "IncidentId"));
                    link.add("LinkageTypes", l.get("LinkageName"));
                    link.add("ObjectNames", l.get("ObjectName"));
                    link.add("GridToolBarModel", JsonNull.INSTANCE);
                    link.remove("Url");
                    links.add(link);
                }
                return links;
            }
            case "/home/getentitylinkagedetails": {
                JsonObject link = first("linkages", l -> String.valueOf(num(l, "LinkageId")).equals(p.get("id")));
                JsonObject answer = new JsonObject();
                if (link != null) {
                    answer.add("Url", link.get("Url"));
                }
                return answer;
            }
            case "/home/deleteincident": {
                JsonObject incident = incident(p.get("id"), org);
                if (incident != null) {
                    data.getAsJsonArray("incidents").remove(incident);
                }
                return success(incident != null);
            }
            case "/home/getincidenttypesbasedonpermission": {
                JsonObject answer = new JsonObject();
                answer.add("Data", data.get("incidentTypes"));
                return answer;
            }
            case "/home/getregistertypedetails":
                return data.get("registers");
            case "/home/getentityregistercontainer": {
                JsonObject register = first("registers", r -> String.valueOf(num(r, "EntityRegisterId")).equals(p.get("EntityRegisterId"))).deepCopy();
                register.add("Parameters", data.get("registerParameters"));
                return register;
            }
            case "/home/getentityregistergriddata":
                return registerGrid(JsonParser.parseString(p.get("_body")).getAsJsonObject(), user);
            case "/home/gepropertylistbypropertytype":
                return propertyList(p, org);
            case "/home/sendemailnotification": {
                JsonObject mail = new JsonObject();
                for (String key : Arrays.asList("toEmail", "fromEmail", "subject", "body", "sendImmediate")) {
                    mail.addProperty(key, p.get(key));
                }
                outbox.add(mail);
                return success(true);
            }
            case "/home/getofflinedetails":
                return offlineDetails();
            case "/home/getofflinepermissions":
                return data.get("permissions");
            case "/home/getofflinestandardpermissions":
                return data.get("standardPermissions");
            case "/home/getofflinecustomtabledetails":
                return data.get("customTables");
            case "/home/getworkflowelementdatadecisions":
                return data.get("decisions");
            case "/home/getofflinecategorylistbypropertytype": {
                JsonArray categories = new JsonArray();
                for (JsonObject item : listItems("IncidentCategory")) {
                    JsonObject c = property(item);
                    c.add("IncidentTypeId", item.get("IncidentTypeId"));
                    categories.add(c);
                }
                return categories;
            }
            case "/home/getriskanalysisviewmodel":
                return riskAnalysis(org);
            case "/home/getincidentdetails":
                return incidentForm(p.get("incidentId"), p.get("WorkflowElementDataId"), p.get("IncidentActionId"), org);
            case "/home/saveobjectdata":
                return save(JsonParser.parseString(p.get("_body")).getAsJsonObject(), user);
            case "/home/getalllistitems": {
                JsonArray items = new JsonArray();
                for (JsonObject item : all("listItems", i -> true)) {
                    JsonObject copy = property(item);
                    copy.addProperty("IsSelected", false);
                    copy.add("ParentListItemId", item.get("ParentListItemId"));
                    copy.add("ListItemTypeName", item.get("ListItemTypeName"));
                    items.add(copy);
                }
                return items;
            }
            case "/home/getallprepopulatedefaultfielddata":
                return data.get("prePopulatedFields");
            case "/home/getcustomtableforincident": {
                JsonObject table = new JsonObject();
                table.addProperty("CustomTableName", p.get("CustomTableName"));
                JsonArray rows = new JsonArray();
                all("customTableRows", r -> str(r, "CustomTableName").equals(p.get("CustomTableName"))
                        && String.valueOf(num(r, "IncidentId")).equals(p.get("Incidentid"))).forEach(rows::add);
                table.add("Data", rows);
                return table;
            }
            case "/home/getcustomtablerow": {
                JsonObject row = first("customTableRows", r -> str(r, "CustomTableName").equals(p.get("CustomTableName"))
                        && String.valueOf(num(r, "IncidentId")).equals(p.get("IncidentId"))
                        && String.valueOf(num(r, "RowId")).equals(p.get("RowId")));
                return row == null ? new JsonObject() : row;
            }
            case "/home/getdashboardviewmodel": {
                JsonArray boards = new JsonArray();
                String[] names = {"Incidents by severity", "Incidents by priority", "Incidents by status",
                        "Actions by status", "Incident count", "Degree of risk", "Incidents by type", "Risk rating"};
                for (int i = 0; i < names.length; i++) {
                    JsonObject board = new JsonObject();
                    board.addProperty("DashBoardType", i + 1);
                    board.addProperty("Name", names[i]);
                    boards.add(board);
                }
                return boards;
            }
            case "/home/getdashboardinfo":
                return dashboard(intOf(p.get("DashBoardType"), 0), org);
            default:
                return null;
        }
    }

    // ---- lists of the user -------------------------------------------------------------------

    private JsonObject quickUpdate(String type, JsonObject user, int page, int pageSize) {
        String org = str(user, "Organization");
        String staffId = str(user, "StaffId");
        List<JsonObject> items = new ArrayList<>();
        if ("MyIncident".equals(type)) {
            for (JsonObject i : incidents(org, i -> staffId.equals(str(i, "IncidentReportedBy")))) {
                items.add(incidentSummary(i));
            }
        } else if ("MyAction".equals(type)) {
            for (JsonObject a : all("actions", a -> staffId.equals(str(a, "StaffId")))) {
                JsonObject incident = incident(String.valueOf(num(a, "IncidentId")), org);
                if (incident != null) {
                    JsonObject item = actionView(a);
                    item.addProperty("Title", str(incident, "IncidentTitle"));
                    item.addProperty("Progress", item.get("PercentCompleted").isJsonNull() ? "" : item.get("PercentCompleted").getAsString() + "%");
                    item.addProperty("WorkflowElementDataId", elementDataId(incident, "ActionObject"));
                    item.add("HasSignOff", a.get("HasSignOff"));
                    items.add(item);
                }
            }
        } else if ("MyInvestigation".equals(type)) {
            for (JsonObject i : incidents(org, i -> staffId.equals(str(i, "Investigator")))) {
                JsonObject item = new JsonObject();
                item.add("IncidentId", i.get("IncidentId"));
                item.add("Incident", i.get("IncidentTitle"));
                item.addProperty("ObjectDataId", elementDataId(i, "InvestigateObject"));
                item.addProperty("InvestigationDueDateString", date(i, "InvestigationDueDate"));
                item.add("InvestigationStatus", i.get("InvestigationStatus"));
                item.addProperty("InvestigationStatusId", "Completed".equals(str(i, "InvestigationStatus")) ? 3 : 1);
                item.addProperty("InvestigationOverdue", has(i, "InvestigationDueDate")
                        && LocalDateTime.parse(str(i, "InvestigationDueDate")).isBefore(LocalDateTime.now())
                        && !"Completed".equals(str(i, "InvestigationStatus")));
                items.add(item);
            }
        } else if ("MyAppvoval".equals(type)) {
            for (JsonObject i : incidents(org, i -> staffId.equals(str(i, "Approver")) && has(i, "ApprovalElementId"))) {
                JsonObject element = first("workflowElements", e -> num(e, "WorkflowElementId") == num(i, "ApprovalElementId"));
                JsonObject item = new JsonObject();
                item.add("IncidentId", i.get("IncidentId"));
                item.addProperty("ObjectDataId", num(i, "IncidentId"));
                item.add("IncidentName", i.get("IncidentTitle"));
                item.add("ObjectName", element.get("Text"));
                item.add("ObjectDescription", element.get("Description"));
                item.addProperty("WorkflowElementDataId", num(i, "IncidentId") * 1000 + num(element, "WorkflowElementId"));
                items.add(item);
            }
        }
        return page(items, page - 1, pageSize);
    }

    private JsonObject incidentSummary(JsonObject i) {
        JsonObject item = new JsonObject();
        for (String key : Arrays.asList("IncidentId", "IncidentCode", "IncidentTitle", "IncidentDescription", "CurrentPhaseId")) {
            item.add(key, i.get(key));
        }
        JsonObject location = first("locations", l -> num(l, "PropertyId") == num(i, "IncidentLocation"));
        JsonObject type = first("incidentTypes", t -> num(t, "PropertyId") == num(i, "IncidentType"));
        JsonObject priority = listItem(i, "IncidentPriority");
        JsonObject severity = listItem(i, "IncidentSeverity");
        item.addProperty("InvestigationDueDate", date(i, "InvestigationDueDate"));
        item.add("IncidentLocationId", i.get("IncidentLocation"));
        item.add("IncidentLocationName", location == null ? JsonNull.INSTANCE : location.get("PropertyName"));
        item.add("IncidentPriorityId", i.get("IncidentPriority"));
        item.add("IncidentPriorityName", priority == null ? JsonNull.INSTANCE : priority.get("PropertyName"));
        item.add("IncidentPriorityColour", priority == null ? JsonNull.INSTANCE : priority.get("Colour"));
        item.add("IncidentSeverityId", i.get("IncidentSeverity"));
        item.add("IncidentSeverityName", severity == null ? JsonNull.INSTANCE : severity.get("PropertyName"));
        item.add("IncidentSeverityColour", severity == null ? JsonNull.INSTANCE : severity.get("Colour"));
        item.add("IncidentTypeId", i.get("IncidentType"));
        item.add("IncidentTypeName", type.get("PropertyName"));
        item.add("ReportedDateString", has(i, "IncidentReportedDate") ? new Gson().toJsonTree(date(i, "IncidentReportedDate")) : JsonNull.INSTANCE);
        JsonObject status = listItem(i, "IncidentStatus");
        item.add("Status", status == null ? JsonNull.INSTANCE : status.get("PropertyName"));
        return item;
    }

    // ---- an incident's tabs ------------------------------------------------------------------

    private JsonObject tabs(JsonObject incident) {
        JsonObject answer = new JsonObject();
        JsonArray tabs = new JsonArray();
        if (incident != null) {
            for (JsonObject e : elements(num(incident, "IncidentType"))) {
                JsonObject tab = new JsonObject();
                tab.add("Enabled", e.get("IsVisible"));
                tab.add("Name", e.get("Name"));
                tab.add("Text", e.get("Text"));
                tab.add("EntityDataId", incident.get("IncidentId"));
                tab.add("WorkflowElementTypeName", e.get("Name"));
                tab.add("HasSignOff", e.get("HasSignOff"));
                tab.add("WorkflowElementId", e.get("WorkflowElementId"));
                tab.addProperty("WorkflowElementDataId", num(incident, "IncidentId") * 1000 + num(e, "WorkflowElementId"));
                tab.add("IsSubmitButtonEnable", e.get("IsSubmitButtonEnable"));
                tabs.add(tab);
            }
        }
        answer.add("EntityDetailTabItems", tabs);
        return answer;
    }

    /** Whoever reported, owns, investigates or approves an incident, or owns one of its actions, may work on it. */
    private JsonObject permissions(JsonObject incident, JsonObject user) {
        String staffId = str(user, "StaffId");
        boolean involved = incident != null && (staffId.equals(str(incident, "IncidentReportedBy"))
                || staffId.equals(str(incident, "IncidentResponsibleOfficer")) || staffId.equals(str(incident, "Investigator"))
                || staffId.equals(str(incident, "Approver"))
                || first("actions", a -> num(a, "IncidentId") == num(incident, "IncidentId") && staffId.equals(str(a, "StaffId"))) != null);
        JsonObject answer = new JsonObject();
        answer.addProperty("HasReadOnlyPermission", involved);
        answer.addProperty("HasAddPermission", involved);
        answer.addProperty("HasEditPermission", involved);
        return answer;
    }

    private JsonObject incidentActions(JsonObject incident, JsonObject user) {
        JsonObject answer = permissions(incident, user);
        JsonArray views = new JsonArray();
        if (incident != null && answer.get("HasReadOnlyPermission").getAsBoolean()) {
            for (JsonObject a : all("actions", a -> num(a, "IncidentId") == num(incident, "IncidentId"))) {
                views.add(actionView(a));
            }
        }
        answer.add("IncidentActionViewModels", views);
        return answer;
    }

    private JsonObject actionView(JsonObject a) {
        JsonObject view = new JsonObject();
        for (String key : Arrays.asList("IncidentActionId", "ActionCode", "ActionName", "Description", "Comment", "IncidentId",
                "StaffId", "ActionStatusId", "PercentCompleted")) {
            view.add(key, a.get(key));
        }
        JsonObject staff = first("staff", s -> str(s, "StaffId").equals(str(a, "StaffId")));
        JsonObject status = listItem(a, "ActionStatusId");
        view.add("ResponsibleOfficer", staff == null ? JsonNull.INSTANCE : staff.get("PropertyName"));
        view.add("ActionStatus", status == null ? JsonNull.INSTANCE : status.get("PropertyName"));
        view.addProperty("Completed", num(a, "ActionStatusId") == 33);
        for (String key : Arrays.asList("StartDate", "EndDate", "RevisedStartDate", "RevisedEndDate", "CompletedDate", "CreatedDate")) {
            view.addProperty(key + "String", date(a, key));
        }
        boolean late = has(a, "EndDate") && num(a, "ActionStatusId") != 33 && LocalDateTime.parse(str(a, "EndDate")).isBefore(LocalDateTime.now());
        view.addProperty("Performance", late ? "Overdue" : "On track");
        return view;
    }

    private JsonObject incidentDocuments(JsonObject incident, JsonObject user) {
        JsonObject answer = permissions(incident, user);
        JsonArray views = new JsonArray();
        if (incident != null && answer.get("HasReadOnlyPermission").getAsBoolean()) {
            for (JsonObject d : all("documents", d -> num(d, "IncidentId") == num(incident, "IncidentId"))) {
                JsonObject view = d.deepCopy();
                view.addProperty("ObjectDataId", num(incident, "IncidentId"));
                view.addProperty("ObjectId", num(incident, "IncidentId"));
                view.addProperty("IsDeleted", false);
                view.addProperty("FileUploadStatus", "Uploaded");
                view.addProperty("EntityDocumentpath", has(d, "File") ? "/documents/" + num(d, "DocumentId") + "/" + str(d, "File") : "");
                view.addProperty("LastChange", "/Date(" + LocalDateTime.parse(str(d, "LastChange")).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/");
                views.add(view);
            }
        }
        answer.add("DocumentViewModels", views);
        return answer;
    }

    /**
     * A tab's form: its controls with the incident's (or, for incident 0, blank) values; the
     * action tab's with the values of the action asked for.
     */
    private JsonObject incidentForm(String incidentId, String elementDataId, String actionId, String org) {
        JsonObject incident = incident(incidentId, org);
        JsonObject action = first("actions", a -> incident != null && num(a, "IncidentId") == num(incident, "IncidentId")
                && String.valueOf(num(a, "IncidentActionId")).equals(actionId));
        int elementId = intOf(elementDataId, 0) % 1000;
        JsonObject element = first("workflowElements", e -> num(e, "WorkflowElementId") == elementId);
        String type = element == null ? "IncidentObject" : str(element, "Name");
        JsonArray controls = new JsonArray();
        JsonArray form = data.getAsJsonObject("forms").getAsJsonArray(type);
        JsonObject values = type.equals("ActionObject") ? action : incident;
        for (JsonElement c : form == null ? new JsonArray() : form) {
            JsonObject control = c.getAsJsonObject().deepCopy();
            String field = str(control, "FieldName");
            control.addProperty("SelectedValue", values == null || !has(values, field) ? ""
                    : "DATETIME".equals(str(control, "DataTypeName")) ? date(values, field) : str(values, field));
            controls.add(control);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("IncidentId", incident == null ? 0 : num(incident, "IncidentId"));
        answer.addProperty("WorkflowElementTypeName", type);
        answer.add("FormControls", controls);
        return answer;
    }

    /**
     * The save call: creates or updates the incident (or its other tabs), an action or a document
     * from the form's fields, and answers with the object's id. A record without what a new
     * object needs is refused.
     */
    private JsonObject save(JsonObject record, JsonObject user) {
        String org = str(user, "Organization");
        String objectName = str(record, "ObjectName");
        JsonObject fields = record.has("Fields") ? record.getAsJsonObject("Fields") : new JsonObject();
        JsonObject answer = success(true);
        if (objectName.equals("ActionObject") || objectName.equals("DocumentObject")) {
            JsonObject incident = incident(str(record, "IncidentId"), org);
            if (incident == null) {
                throw new IllegalArgumentException("No such incident.");
            }
            boolean isAction = objectName.equals("ActionObject");
            String idName = isAction ? "IncidentActionId" : "DocumentId";
            String collection = isAction ? "actions" : "documents";
            JsonObject target = first(collection, o -> num(o, "IncidentId") == num(incident, "IncidentId")
                    && String.valueOf(num(o, idName)).equals(str(record, idName)));
            if (target == null) {
                String required = isAction ? "ActionName" : "Name";
                if (!has(fields, required) || str(fields, required).trim().isEmpty()) {
                    throw new IllegalArgumentException("The " + required + " is required.");
                }
                target = new JsonObject();
                target.addProperty(idName, nextId(collection, idName));
                target.add("IncidentId", incident.get("IncidentId"));
                target.addProperty(isAction ? "ActionCode" : "LastChange", isAction
                        ? String.format("ACT-%04d", num(target, idName)) : LocalDateTime.now().withNano(0).toString());
                target.addProperty(isAction ? "CreatedDate" : "IsUploadedFromMobile", isAction ? LocalDateTime.now().withNano(0).toString() : "true");
                data.getAsJsonArray(collection).add(target);
            }
            apply(target, fields);
            answer.add(idName, target.get(idName));
        } else {
            JsonObject incident = incident(str(record, "IncidentId"), org);
            if (incident == null) {
                if (!has(fields, "IncidentTitle") || str(fields, "IncidentTitle").trim().isEmpty()) {
                    throw new IllegalArgumentException("The title is required.");
                }
                incident = new JsonObject();
                incident.addProperty("IncidentId", nextId("incidents", "IncidentId"));
                incident.addProperty("Organization", org);
                incident.addProperty("IncidentCode", String.format("INC-%04d", num(incident, "IncidentId")));
                incident.addProperty("IncidentType", intOf(str(record, "IncidentTypeId"), 1));
                incident.addProperty("IncidentStatus", 21);
                incident.addProperty("CurrentPhaseId", 1);
                data.getAsJsonArray("incidents").add(incident);
            }
            apply(incident, fields);
            // Unless the form says otherwise, the user reports the incident now.
            if (!has(incident, "IncidentReportedBy")) {
                incident.addProperty("IncidentReportedBy", str(user, "StaffId"));
            }
            if (!has(incident, "IncidentReportedDate")) {
                incident.addProperty("IncidentReportedDate", LocalDateTime.now().withNano(0).toString());
            }
            answer.add("IncidentId", incident.get("IncidentId"));
        }
        return answer;
    }

    /** Copies the form's values; dates come day first, as the app shows them. */
    private static void apply(JsonObject target, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String value = field.getValue().isJsonNull() ? "" : field.getValue().getAsString().trim();
            if (value.isEmpty()) {
                target.add(field.getKey(), JsonNull.INSTANCE);
            } else if (value.matches("\\d{1,2}/\\d{1,2}/\\d{4}.*")) {
                String day = value.split(" ")[0];
                target.addProperty(field.getKey(), LocalDate.parse(day, DateTimeFormatter.ofPattern("d/M/yyyy")).atStartOfDay().toString());
            } else {
                target.addProperty(field.getKey(), value);
            }
        }
    }

    private int nextId(String collection, String idName) {
        return all(collection, o -> true).stream().mapToInt(o -> num(o, idName)).max().orElse(0) + 1;
    }

    // ---- the register ------------------------------------------------------------------------

    private JsonObject registerGrid(JsonObject request, JsonObject user) {
        String org = str(user, "Organization");
        String staffId = str(user, "StaffId");
        JsonObject register = first("registers", r -> num(r, "EntityRegisterId") == request.get("EntityRegisterId").getAsInt());
        List<Predicate<JsonObject>> filters = new ArrayList<>();
        if (has(register, "Status")) {
            filters.add(i -> num(i, "IncidentStatus") == num(register, "Status"));
        }
        if (register.get("DisplayOnlyCreatedIncidents").getAsBoolean()) {
            filters.add(i -> staffId.equals(str(i, "IncidentReportedBy")));
        }
        if (register.get("DisplayOnlyAssignedIncidents").getAsBoolean()) {
            filters.add(i -> staffId.equals(str(i, "IncidentResponsibleOfficer")));
        }
        if (request.has("SearchItems")) {
            for (JsonElement e : request.getAsJsonObject("SearchItems").getAsJsonArray("ReportParameterList")) {
                JsonObject param = e.getAsJsonObject();
                String value = param.has("SelectedValue") ? param.get("SelectedValue").getAsString().trim() : "";
                if (!value.isEmpty() && !value.equals("false")) {
                    filters.add(searchFilter(str(param, "Name"), str(param, "TypeName"), value));
                }
            }
        }
        List<JsonArray> rows = new ArrayList<>();
        String[][] columns = {{"IncidentId", "IncidentId"}, {"IncidentCode", "IncidentCode"}, {"IncidentTitle", "IncidentTitle"},
                {"IncidentDescription", "IncidentDescription"}, {"IncidentPriorityName", "IncidentPriorityName"},
                {"IncidentPriorityColor", "IncidentPriorityColour"}, {"IncidentSeverityColor", "IncidentSeverityColour"},
                {"IncidentTypeId", "IncidentTypeId"}, {"IncidentReportedDateTimeString", "ReportedDateString"}};
        for (JsonObject i : incidents(org, i -> filters.stream().allMatch(f -> f.test(i)))) {
            JsonObject summary = incidentSummary(i);
            JsonArray row = new JsonArray();
            for (String[] column : columns) {
                JsonObject cell = new JsonObject();
                cell.addProperty("ColumnName", column[0]);
                cell.addProperty("ColumnValue", str(summary, column[1]));
                row.add(cell);
            }
            rows.add(row);
        }
        return page(rows, request.get("Page").getAsInt() - 1, request.get("PageSize").getAsInt());
    }

    /** A search value by its parameter's type: text contains, a date range "from,to" (dd-MMM-yyyy, as the date picker writes it), a yes/no, or a list of ids. */
    private Predicate<JsonObject> searchFilter(String field, String type, String value) {
        switch (type) {
            case "STRING":
                return i -> str(i, field).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            case "DATETIME": {
                String[] range = value.split(",", -1);
                DateTimeFormatter format = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("dd-MMM-yyyy").toFormatter(Locale.ENGLISH);
                return i -> {
                    if (!has(i, field)) {
                        return false;
                    }
                    LocalDate day = LocalDateTime.parse(str(i, field)).toLocalDate();
                    return (range[0].isEmpty() || !day.isBefore(LocalDate.parse(range[0].trim(), format)))
                            && (range.length < 2 || range[1].isEmpty() || !day.isAfter(LocalDate.parse(range[1].trim(), format)));
                };
            }
            case "BOOLEAN":
                return i -> str(i, field).equalsIgnoreCase(value);
            case "INTEGER":
            case "DECIMAL":
                return i -> has(i, field) && Double.parseDouble(str(i, field)) == Double.parseDouble(value);
            default:
                List<String> ids = Arrays.asList(value.split("\\s*,\\s*"));
                return i -> ids.contains(str(i, field));
        }
    }

    private JsonObject propertyList(Map<String, String> p, String org) {
        String type = p.getOrDefault("propertyType", "");
        String search = p.getOrDefault("SearchString", "").toLowerCase(Locale.ROOT);
        List<JsonObject> items = new ArrayList<>();
        if (type.startsWith("Staff")) {
            String selected = p.getOrDefault("SelectedValue", "");
            List<JsonObject> staff = all("staff", s -> str(s, "Organization").equals(org)
                    && str(s, "PropertyName").toLowerCase(Locale.ROOT).contains(search));
            for (JsonObject s : staff) {
                JsonObject item = new JsonObject();
                item.add("PropertyId", s.get("StaffId"));
                item.add("PropertyName", s.get("PropertyName"));
                item.add("StaffId", s.get("StaffId"));
                items.add(item);
            }
            JsonObject answer = page(items, intOf(p.get("PageIndex"), 0), intOf(p.get("PageSize"), items.size()));
            // A chosen staff member who is listed on a later page also heads the first page, so the
            // app can show the choice before paging to it.
            JsonObject chosen = items.stream().filter(s -> str(s, "StaffId").equals(selected)).findFirst().orElse(null);
            if (chosen != null && intOf(p.get("PageIndex"), 0) == 0 && !answer.getAsJsonArray("Data").contains(chosen)) {
                JsonArray withChosen = new JsonArray();
                withChosen.add(chosen);
                withChosen.addAll(answer.getAsJsonArray("Data"));
                answer.add("Data", withChosen);
            }
            return answer;
        } else if (type.equals("Location")) {
            for (JsonObject l : all("locations", l -> str(l, "Organization").equals(org))) {
                JsonObject item = l.deepCopy();
                item.remove("Organization");
                items.add(item);
            }
        } else if (type.equals("OrgStructure")) {
            items.addAll(all("orgStructure", o -> true));
        } else if (type.equals("IncidentType")) {
            for (JsonObject t : all("incidentTypes", t -> true)) {
                items.add(property(t));
            }
        } else {
            for (JsonObject item : listItems(type)) {
                items.add(property(item));
            }
        }
        items.removeIf(i -> !str(i, "PropertyName").toLowerCase(Locale.ROOT).contains(search));
        return page(items, intOf(p.get("PageIndex"), 0), intOf(p.get("PageSize"), Math.max(items.size(), 1)));
    }

    // ---- offline data and figures ------------------------------------------------------------

    private JsonArray offlineDetails() {
        JsonArray elements = new JsonArray();
        for (JsonObject e : all("workflowElements", e -> true)) {
            JsonObject element = new JsonObject();
            element.add("Name", e.get("Name"));
            element.add("Description", e.get("Description"));
            element.add("objectId", e.get("WorkflowElementId"));
            element.add("WorkflowId", e.get("WorkflowId"));
            element.add("WorkflowElementId", e.get("WorkflowElementId"));
            element.add("WorkflowElemenTypeName", e.get("Name"));
            element.add("IncidentTypeId", e.get("IncidentTypeId"));
            element.add("Sequence", e.get("Sequence"));
            element.add("HasSignOff", e.get("HasSignOff"));
            element.add("IsVisible", e.get("IsVisible"));
            element.add("IsSubmitButtonEnable", e.get("IsSubmitButtonEnable"));
            JsonArray form = data.getAsJsonObject("forms").getAsJsonArray(str(e, "Name"));
            element.add("ControlViewModels", form == null ? new JsonArray() : form);
            elements.add(element);
        }
        return elements;
    }

    private JsonObject riskAnalysis(String org) {
        JsonObject answer = new JsonObject();
        answer.addProperty("XName", "Severity");
        answer.addProperty("YName", "Priority");
        JsonArray cells = new JsonArray();
        for (JsonObject severity : listItems("Severity")) {
            for (JsonObject priority : listItems("Priority")) {
                int count = incidents(org, i -> num(i, "IncidentSeverity") == num(severity, "PropertyId")
                        && num(i, "IncidentPriority") == num(priority, "PropertyId")).size();
                JsonObject cell = new JsonObject();
                cell.add("XId", severity.get("PropertyId"));
                cell.add("YId", priority.get("PropertyId"));
                cell.addProperty("RecordCount", count);
                cells.add(cell);
            }
        }
        answer.add("Cells", cells);
        return answer;
    }

    /** The dashboard's figures, counted from the organisation's incidents and actions. */
    private JsonElement dashboard(int type, String org) {
        JsonArray rows = new JsonArray();
        List<JsonObject> incidents = incidents(org, i -> true);
        switch (type) {
            case 1:
            case 2:
            case 3: {
                String field = type == 1 ? "IncidentSeverity" : type == 2 ? "IncidentPriority" : "IncidentStatus";
                String list = type == 1 ? "Severity" : type == 2 ? "Priority" : "CloseIncidentStatus";
                for (JsonObject item : listItems(list)) {
                    long count = incidents.stream().filter(i -> num(i, field) == num(item, "PropertyId")).count();
                    if (count > 0) {
                        JsonObject row = new JsonObject();
                        row.addProperty("Value", count);
                        row.add("SubCategory", item.get("PropertyName"));
                        if (type < 3) {
                            row.add("ColourCode", item.get("Colour"));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
            case 4:
                for (JsonObject status : listItems("IncidentActionStatus")) {
                    long count = all("actions", a -> num(a, "ActionStatusId") == num(status, "PropertyId")
                            && incident(String.valueOf(num(a, "IncidentId")), org) != null).size();
                    if (count > 0) {
                        JsonObject row = new JsonObject();
                        row.addProperty("Value", count);
                        row.add("SubCategory", status.get("PropertyName"));
                        rows.add(row);
                    }
                }
                return rows;
            case 5: {
                JsonObject count = new JsonObject();
                count.addProperty("IncidentCount", incidents.size());
                return count;
            }
            case 6: {
                List<JsonObject> severities = listItems("Severity");
                for (int x = 0; x < severities.size(); x++) {
                    JsonObject severity = severities.get(x);
                    for (JsonObject priority : listItems("Priority")) {
                        long count = incidents.stream().filter(i -> num(i, "IncidentSeverity") == num(severity, "PropertyId")
                                && num(i, "IncidentPriority") == num(priority, "PropertyId")).count();
                        if (count > 0) {
                            JsonObject row = new JsonObject();
                            row.addProperty("XAxisValue", x + 1);
                            row.add("XAxis", severity.get("PropertyName"));
                            row.add("YAxisValue", priority.get("PropertyId"));
                            row.addProperty("RecordCount", count);
                            rows.add(row);
                        }
                    }
                }
                return rows;
            }
            case 7:
            case 8: {
                List<JsonObject> groups = type == 7 ? all("incidentTypes", t -> true) : listItems("IncidentRiskRatingCalculation");
                String field = type == 7 ? "IncidentType" : "IncidentRiskRating";
                for (JsonObject group : groups) {
                    long count = incidents.stream().filter(i -> num(i, field) == num(group, "PropertyId")).count();
                    if (count > 0) {
                        JsonObject row = new JsonObject();
                        row.addProperty("Value", count);
                        row.add("Name", group.get("PropertyName"));
                        rows.add(row);
                    }
                }
                return rows;
            }
            default:
                return rows;
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private List<JsonObject> all(String collection, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(collection)) {
            if (test.test(e.getAsJsonObject())) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private JsonObject first(String collection, Predicate<JsonObject> test) {
        List<JsonObject> found = all(collection, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JsonObject> incidents(String org, Predicate<JsonObject> test) {
        return all("incidents", i -> str(i, "Organization").equals(org) && test.test(i));
    }

    private JsonObject incident(String id, String org) {
        return first("incidents", i -> str(i, "Organization").equals(org) && String.valueOf(num(i, "IncidentId")).equals(id));
    }

    private List<JsonObject> elements(int incidentTypeId) {
        return all("workflowElements", e -> num(e, "IncidentTypeId") == incidentTypeId);
    }

    private int elementDataId(JsonObject incident, String elementType) {
        JsonObject element = first("workflowElements", e -> num(e, "IncidentTypeId") == num(incident, "IncidentType")
                && str(e, "Name").equals(elementType));
        return num(incident, "IncidentId") * 1000 + num(element, "WorkflowElementId");
    }

    private List<JsonObject> listItems(String type) {
        return all("listItems", i -> str(i, "ListItemTypeName").equals(type));
    }

    private JsonObject listItem(JsonObject owner, String field) {
        return has(owner, field) ? first("listItems", i -> num(i, "PropertyId") == num(owner, field)) : null;
    }

    private static JsonObject property(JsonObject item) {
        JsonObject property = new JsonObject();
        property.add("PropertyId", item.get("PropertyId"));
        property.add("PropertyName", item.get("PropertyName"));
        return property;
    }

    private JsonObject org(JsonObject user) {
        return first("organisations", o -> str(o, "OrganizationName").equals(str(user, "Organization")));
    }

    /** A stored date as the app reads it in its default culture (day first), or "" when there is none. */
    private static String date(JsonObject owner, String field) {
        if (!has(owner, field)) {
            return "";
        }
        return LocalDateTime.parse(str(owner, field)).format(DateTimeFormatter.ofPattern("d/M/yyyy h:mm:ss a", Locale.US));
    }

    private static JsonObject page(List<? extends JsonElement> items, int pageIndex, int pageSize) {
        JsonObject answer = new JsonObject();
        JsonArray data = new JsonArray();
        for (int i = Math.max(pageIndex, 0) * pageSize; i < items.size() && i < (Math.max(pageIndex, 0) + 1) * pageSize; i++) {
            data.add(items.get(i));
        }
        answer.addProperty("RecordCount", items.size());
        answer.add("Data", data);
        return answer;
    }

    private static JsonObject success(boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Success", success);
        return answer;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Message", text);
        return answer;
    }

    private static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : -1;
    }

    private static int intOf(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
