// Stand-in for the app's HTTP backend (test scope, not shipped): the in-memory data, the seed data and the
// endpoints StubServer dispatches to by path. Callers hold the StubBackend class lock.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StubBackend {

    static final String CATEGORY_VERSION = "1";
    static final String LINK_BASE = "http://askedu.api.askteacher.example/link/";
    private static final String[] UNREAD_KINDS = {"my_question", "my_answer", "my_follow"};
    private static final String NOT_SIGNED_IN = "请先登录";
    /** A 1x1 PNG: the seed users' avatars. */
    private static final String SEED_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    static final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    static final Map<Integer, JSONObject> questions = new LinkedHashMap<Integer, JSONObject>();
    static final Map<Integer, JSONObject> answers = new LinkedHashMap<Integer, JSONObject>();
    /** Conversation of each answer, by answer id; the first message is the answer's content. */
    static final Map<Integer, List<JSONObject>> chats = new HashMap<Integer, List<JSONObject>>();
    static final Map<String, Media> media = new HashMap<String, Media>();
    static final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** Per user id: unread kind (my_question / my_answer / my_follow) -> ids. */
    static final Map<Integer, Map<String, Set<Integer>>> unread = new HashMap<Integer, Map<String, Set<Integer>>>();
    static final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
    static JSONArray categories;
    /** Category id -> parent id (0 for the top level). */
    static final Map<Integer, Integer> categoryParent = new HashMap<Integer, Integer>();
    static final Map<Integer, String> categoryName = new HashMap<Integer, String>();
    private static int nextUser;
    private static int nextQuestion;
    private static int nextAnswer;
    private static int nextMessage;
    private static int nextMedia;

    static final class Media {
        final String type;
        final byte[] bytes;

        Media(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static {
        seed();
    }

    // ---------------------------------------------------------------- dispatch

    static StubServer.Reply handle(String path, Map<String, String> p, Map<String, StubServer.Upload> files,
                                   String token) {
        JSONObject me = userByToken(token);
        if (path.startsWith("/media/show_image/")) {
            return showImage(path.substring("/media/show_image/".length()));
        }
        switch (path) {
            case "/category/list":
                JSONObject data = new JSONObject();
                data.put("version", CATEGORY_VERSION);
                data.put("category", categories);
                return message(true, "", data, me);
            case "/setting/get":
                return message(true, "", new JSONObject(new LinkedHashMap<String, Object>(settings)), me);
            case "/user/car_master":
                JSONArray masters = new JSONArray();
                for (JSONObject u : users.values()) {
                    if (u.getIntValue("is_expert") == 1) {
                        masters.add(publicUser(u));
                    }
                }
                return message(true, "", masters, me);
            case "/account/login":
                if (isEmpty(p.get("platform")) || isEmpty(p.get("uid"))) {
                    return message(false, "登录失败", null, null);
                }
                JSONObject user = login(p.get("platform"), p.get("uid"), p.get("nickname"), p.get("avatar"));
                return message(true, "登录成功", user, user);
            case "/account/logout":
                if (me != null) {
                    me.put("token", "");
                }
                return message(true, "退出成功", null, null);
            case "/user/update":
                return updateUser(me, p);
            case "/user/apply_expert":
                return applyExpert(me, p);
            case "/media/upload_image":
                return uploadImage(me, files.get("blob"));
            case "/question/list":
                return questionList(me, p);
            case "/question/user":
                return userQuestions(me, p);
            case "/question/list_follow":
                return followQuestions(me, p);
            case "/answer/user":
                return userAnswers(me, p);
            case "/question/detail":
                return questionDetail(me, p);
            case "/question/add":
                return addQuestion(me, p);
            case "/question/select_best_answer":
                return selectBestAnswer(me, p);
            case "/answer/add":
                return addAnswer(me, p);
            case "/answer/detail":
                return answerDetail(me, p);
            case "/answer/reply":
                return reply(me, p);
            default:
                return notFound("接口不存在");
        }
    }

    // ---------------------------------------------------------------- users

    static JSONObject userByToken(String token) {
        if (isEmpty(token)) {
            return null;
        }
        for (JSONObject u : users.values()) {
            if (token.equals(u.getString("token"))) {
                return u;
            }
        }
        return null;
    }

    /** Finds or creates the user of (platform, uid) and gives it a fresh token. */
    static JSONObject login(String platform, String uid, String nickname, String avatar) {
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            if (platform.equals(u.getString("platform")) && uid.equals(u.getString("uid"))) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(platform, uid, isEmpty(nickname) ? "用户" + nextUser : nickname, "");
            user.put("avatar", avatar == null ? "" : avatar);
        }
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        return user;
    }

    private static StubServer.Reply updateUser(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        if (p.containsKey("avatar") && !media.containsKey(p.get("avatar"))) {
            return message(false, "头像图片不存在", null, me);
        }
        for (String key : new String[]{"avatar", "city", "follow_category", "follow_city"}) {
            if (p.containsKey(key)) {
                me.put(key, p.get(key));
            }
        }
        return message(true, "更新成功", me, me);
    }

    /** Admits the applicant at once: expert flag, company (title), skill ids and city. */
    private static StubServer.Reply applyExpert(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        me.put("is_expert", 1);
        me.put("title", nvl(p.get("title")));
        me.put("skill", nvl(p.get("skill")));
        if (!isEmpty(p.get("city"))) {
            me.put("city", p.get("city"));
        }
        if (isEmpty(me.getString("follow_category"))) {
            me.put("follow_category", nvl(p.get("skill")));
        }
        return message(true, "提交成功", me, me);
    }

    /** A user as other people see it: no token, no sign-in keys. */
    private static JSONObject publicUser(JSONObject u) {
        JSONObject v = u.clone();
        v.remove("token");
        v.remove("platform");
        v.remove("uid");
        return v;
    }

    // ---------------------------------------------------------------- media

    private static StubServer.Reply uploadImage(JSONObject me, StubServer.Upload blob) {
        if (blob == null || blob.bytes.length == 0) {
            return message(false, "没有收到图片", null, me);
        }
        String id = storeMedia(imageType(blob.type, blob.bytes), blob.bytes);
        JSONObject reply = messageJson(true, "上传成功", null, me);
        reply.put("media_id", id);
        return StubServer.Reply.json(200, reply);
    }

    /** {id} or {id}/{size}: the stored bytes as uploaded (the size is not applied). */
    private static StubServer.Reply showImage(String rest) {
        String id = rest.split("/")[0];
        Media m = media.get(id);
        if (m == null) {
            return notFound("图片不存在");
        }
        return new StubServer.Reply(200, m.type, m.bytes);
    }

    private static String storeMedia(String type, byte[] bytes) {
        String id = String.valueOf(nextMedia++);
        media.put(id, new Media(type, bytes));
        return id;
    }

    private static String imageType(String declared, byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return declared != null && declared.startsWith("image/") ? declared : "image/jpeg";
    }

    // ---------------------------------------------------------------- question lists

    /** A category's questions (a top-level id takes its children's too); no usable id: every question. */
    private static StubServer.Reply questionList(JSONObject me, Map<String, String> p) {
        Integer category = toInt(p.get("category_id"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject q : newestFirst(questions.values())) {
            if (category == null || inCategories(q, Collections.singleton(category))) {
                found.add(q);
            }
        }
        return list(page(found, p), null, me);
    }

    private static StubServer.Reply userQuestions(JSONObject me, Map<String, String> p) {
        JSONObject user = userOf(me, p);
        if (user == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject q : newestFirst(questions.values())) {
            if (q.getIntValue("user_id") == user.getIntValue("id")) {
                found.add(q);
            }
        }
        return list(page(found, p), null, me);
    }

    /** Questions in the user's follow_category; the first page marks my_follow read. */
    private static StubServer.Reply followQuestions(JSONObject me, Map<String, String> p) {
        JSONObject user = userOf(me, p);
        if (user == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        Set<Integer> follow = ids(user.getString("follow_category"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject q : newestFirst(questions.values())) {
            if (inCategories(q, follow)) {
                found.add(q);
            }
        }
        if (user == me && intParam(p, "start", 0) <= 0) {
            unreadOf(me.getIntValue("id"), "my_follow").clear();
        }
        return list(page(found, p), null, me);
    }

    /** Questions the user answered, latest answer first; each question lists that user's answer first. */
    private static StubServer.Reply userAnswers(JSONObject me, Map<String, String> p) {
        JSONObject user = userOf(me, p);
        if (user == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        int userId = user.getIntValue("id");
        List<JSONObject> found = new ArrayList<JSONObject>();
        List<JSONObject> newestFirst = new ArrayList<JSONObject>(answers.values());
        Collections.reverse(newestFirst);
        for (JSONObject a : newestFirst) {
            JSONObject q = questions.get(a.getIntValue("question_id"));
            if (a.getIntValue("user_id") == userId && q != null && !found.contains(q)) {
                found.add(q);
            }
        }
        return list(page(found, p), userId, me);
    }

    /** start = 0: the first page; start > 0: the index of the last item the caller holds (it sends size - 1). */
    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
        int start = intParam(p, "start", 0);
        int limit = intParam(p, "limit", 20);
        int from = start <= 0 ? 0 : start + 1;
        if (from >= all.size() || limit <= 0) {
            return new ArrayList<JSONObject>();
        }
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    private static StubServer.Reply list(List<JSONObject> items, Integer firstAnswersBy, JSONObject me) {
        JSONArray data = new JSONArray();
        for (JSONObject q : items) {
            data.add(questionView(q, firstAnswersBy));
        }
        JSONObject reply = new JSONObject();
        reply.put("result", true);
        reply.put("msg", "");
        reply.put("data", data);
        if (me != null) {
            reply.put("unread", unreadJson(me));
        }
        return StubServer.Reply.json(200, reply);
    }

    // ---------------------------------------------------------------- questions and answers

    private static StubServer.Reply questionDetail(JSONObject me, Map<String, String> p) {
        JSONObject q = questions.get(toInt(p.get("question_id")));
        if (q == null) {
            return message(false, "问题不存在", null, me);
        }
        if (me != null && q.getIntValue("user_id") == me.getIntValue("id")) {
            unreadOf(me.getIntValue("id"), "my_question").remove(q.getIntValue("id"));
        }
        JSONObject reply = new JSONObject();
        reply.put("result", true);
        reply.put("msg", "");
        reply.put("data", questionView(q, null));
        if (me != null) {
            reply.put("unread", unreadJson(me));
        }
        return StubServer.Reply.json(200, reply);
    }

    /** Params title, description, category (or category_id), tag, attachment (media ids). */
    private static StubServer.Reply addQuestion(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        String description = p.get("description");
        Integer category = toInt(firstOf(p.get("category"), p.get("category_id")));
        if (isEmpty(description)) {
            return message(false, "问题描述不能为空", null, me);
        }
        if (category == null || !categoryName.containsKey(category)) {
            return message(false, "请选择问题分类", null, me);
        }
        JSONObject q = newQuestion(me.getIntValue("id"), category, description, nvl(p.get("attachment")), now());
        if (!isEmpty(p.get("title"))) {
            q.put("title", p.get("title"));
        }
        if (!isEmpty(p.get("tag"))) {
            q.put("tag", p.get("tag"));
        }
        for (JSONObject u : users.values()) {
            if (u != me && inCategories(q, ids(u.getString("follow_category")))) {
                unreadOf(u.getIntValue("id"), "my_follow").add(q.getIntValue("id"));
            }
        }
        return message(true, "提问成功", questionView(q, null), me);
    }

    private static StubServer.Reply addAnswer(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        JSONObject q = questions.get(toInt(p.get("question_id")));
        if (q == null) {
            return message(false, "问题不存在", null, me);
        }
        String content = nvl(p.get("content")).trim();
        if (content.isEmpty()) {
            return message(false, "回答不能为空", null, me);
        }
        JSONObject a = newAnswer(q, me.getIntValue("id"), content, now());
        if (q.getIntValue("user_id") != me.getIntValue("id")) {
            unreadOf(q.getIntValue("user_id"), "my_question").add(q.getIntValue("id"));
        }
        return message(true, "回答成功", answerView(a), me);
    }

    /** Params question_id, answer_id: only the asker, once per question. */
    private static StubServer.Reply selectBestAnswer(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        JSONObject q = questions.get(toInt(p.get("question_id")));
        JSONObject a = answers.get(toInt(p.get("answer_id")));
        if (q == null) {
            return message(false, "问题不存在", null, me);
        }
        if (q.getIntValue("user_id") != me.getIntValue("id")) {
            return message(false, "只有提问者可以采纳回答", null, me);
        }
        if (a == null || a.getIntValue("question_id") != q.getIntValue("id")) {
            return message(false, "回答不存在", null, me);
        }
        if (q.getIntValue("best_answer") != 0) {
            return message(false, "已经采纳过回答了", null, me);
        }
        q.put("best_answer", a.getIntValue("id"));
        q.put("status", 2);
        if (a.getIntValue("user_id") != me.getIntValue("id")) {
            unreadOf(a.getIntValue("user_id"), "my_answer").add(a.getIntValue("id"));
        }
        return message(true, "采纳成功", questionView(q, null), me);
    }

    /** ChatJsonEntry: {"msgs":[..],"users":{id: user}}; reading it marks it read for the asker or the answerer. */
    private static StubServer.Reply answerDetail(JSONObject me, Map<String, String> p) {
        JSONObject a = answers.get(toInt(p.get("answer_id")));
        if (a == null) {
            return notFound("回答不存在");
        }
        JSONObject q = questions.get(a.getIntValue("question_id"));
        if (me != null) {
            int myId = me.getIntValue("id");
            if (a.getIntValue("user_id") == myId) {
                unreadOf(myId, "my_answer").remove(a.getIntValue("id"));
            }
            if (q.getIntValue("user_id") == myId) {
                unreadOf(myId, "my_question").remove(q.getIntValue("id"));
            }
        }
        JSONObject people = new JSONObject();
        addUser(people, q.getIntValue("user_id"));
        JSONArray msgs = new JSONArray();
        for (JSONObject m : chats.get(a.getIntValue("id"))) {
            msgs.add(m.clone());
            addUser(people, m.getIntValue("user_id"));
        }
        JSONObject reply = new JSONObject();
        reply.put("msgs", msgs);
        reply.put("users", people);
        return StubServer.Reply.json(200, reply);
    }

    /** Params answer_id, content: the asker and the answerer talk; the other side gets it unread. */
    private static StubServer.Reply reply(JSONObject me, Map<String, String> p) {
        if (me == null) {
            return message(false, NOT_SIGNED_IN, null, null);
        }
        JSONObject a = answers.get(toInt(p.get("answer_id")));
        if (a == null) {
            return message(false, "回答不存在", null, me);
        }
        JSONObject q = questions.get(a.getIntValue("question_id"));
        int myId = me.getIntValue("id");
        boolean answerer = a.getIntValue("user_id") == myId;
        if (!answerer && q.getIntValue("user_id") != myId) {
            return message(false, "只有提问者和回答者可以回复", null, me);
        }
        String content = nvl(p.get("content")).trim();
        if (content.isEmpty()) {
            return message(false, "回复不能为空", null, me);
        }
        JSONObject m = newMessage(a.getIntValue("id"), myId, content, now());
        if (answerer) {
            if (q.getIntValue("user_id") != myId) {
                unreadOf(q.getIntValue("user_id"), "my_question").add(q.getIntValue("id"));
            }
        } else {
            unreadOf(a.getIntValue("user_id"), "my_answer").add(a.getIntValue("id"));
        }
        return message(true, "回复成功", m, me);
    }

    /** QuestionEntity JSON: the question with "answers" (best first, or firstAnswersBy's first) and "users". */
    private static JSONObject questionView(JSONObject q, final Integer firstAnswersBy) {
        final int best = q.getIntValue("best_answer");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : answers.values()) {
            if (a.getIntValue("question_id") == q.getIntValue("id")) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return rank(x) - rank(y);
            }

            private int rank(JSONObject a) {
                if (firstAnswersBy != null) {
                    return a.getIntValue("user_id") == firstAnswersBy ? 0 : 1;
                }
                return a.getIntValue("id") == best ? 0 : 1;
            }
        });
        JSONObject v = q.clone();
        JSONObject people = new JSONObject();
        addUser(people, q.getIntValue("user_id"));
        JSONArray views = new JSONArray();
        for (JSONObject a : list) {
            views.add(answerView(a));
            addUser(people, a.getIntValue("user_id"));
        }
        v.put("answers", views);
        v.put("users", people);
        return v;
    }

    /** AnswerEntity JSON: the answer with "last_message" (the latest message of its conversation). */
    private static JSONObject answerView(JSONObject a) {
        JSONObject v = a.clone();
        List<JSONObject> chat = chats.get(a.getIntValue("id"));
        JSONObject lastMessage = chat.get(chat.size() - 1);
        JSONObject last = new JSONObject();
        last.put("content", lastMessage.getString("content"));
        v.put("last_message", last);
        return v;
    }

    private static void addUser(JSONObject people, int userId) {
        JSONObject u = users.get(userId);
        if (u != null) {
            people.put(String.valueOf(userId), publicUser(u));
        }
    }

    // ---------------------------------------------------------------- replies and helpers

    private static StubServer.Reply message(boolean result, String msg, Object data, JSONObject me) {
        return StubServer.Reply.json(200, messageJson(result, msg, data, me));
    }

    /** MessageEntity: data travels as JSON text. */
    private static JSONObject messageJson(boolean result, String msg, Object data, JSONObject me) {
        JSONObject reply = new JSONObject();
        reply.put("result", result);
        reply.put("msg", msg);
        if (data != null) {
            reply.put("data", JSON.toJSONString(data));
        }
        if (me != null) {
            reply.put("unread", unreadJson(me));
        }
        return reply;
    }

    private static StubServer.Reply notFound(String msg) {
        JSONObject reply = new JSONObject();
        reply.put("result", false);
        reply.put("msg", msg);
        return StubServer.Reply.json(404, reply);
    }

    private static Set<Integer> unreadOf(int userId, String kind) {
        Map<String, Set<Integer>> kinds = unread.get(userId);
        if (kinds == null) {
            kinds = new HashMap<String, Set<Integer>>();
            for (String k : UNREAD_KINDS) {
                kinds.put(k, new LinkedHashSet<Integer>());
            }
            unread.put(userId, kinds);
        }
        return kinds.get(kind);
    }

    private static JSONObject unreadJson(JSONObject user) {
        JSONObject json = new JSONObject();
        for (String kind : UNREAD_KINDS) {
            json.put(kind, new ArrayList<Integer>(unreadOf(user.getIntValue("id"), kind)));
        }
        return json;
    }

    /** The user named by param user_id, else the signed-in one. */
    private static JSONObject userOf(JSONObject me, Map<String, String> p) {
        Integer id = toInt(p.get("user_id"));
        return id != null ? users.get(id) : me;
    }

    /** True when the question's category, or its parent, is one of the ids. */
    private static boolean inCategories(JSONObject q, Set<Integer> ids) {
        int category = q.getIntValue("category_id");
        Integer parent = categoryParent.get(category);
        return ids.contains(category) || (parent != null && ids.contains(parent));
    }

    private static List<JSONObject> newestFirst(Iterable<JSONObject> items) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject o : items) {
            list.add(0, o);
        }
        return list;
    }

    private static Set<Integer> ids(String commaList) {
        Set<Integer> set = new LinkedHashSet<Integer>();
        for (String s : nvl(commaList).split(",")) {
            Integer id = toInt(s);
            if (id != null) {
                set.add(id);
            }
        }
        return set;
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        Integer value = toInt(p.get(key));
        return value == null ? fallback : value;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    private static String firstOf(String a, String b) {
        return isEmpty(a) ? b : a;
    }

    /** "dateadd": unix seconds as a string. */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String hoursAgo(int hours) {
        return String.valueOf(System.currentTimeMillis() / 1000 - hours * 3600L);
    }

    // ---------------------------------------------------------------- seed data

    private static JSONObject newUser(String platform, String uid, String nickname, String avatar) {
        JSONObject u = new JSONObject();
        int id = nextUser++;
        u.put("id", id);
        u.put("platform", platform);
        u.put("uid", uid);
        u.put("token", "");
        u.put("nickname", nickname);
        u.put("avatar", avatar);
        u.put("intro", "");
        u.put("city", "");
        u.put("gender", 0);
        u.put("mobile", "");
        u.put("email", "");
        u.put("is_expert", 0);
        u.put("title", "");
        u.put("skill", "");
        u.put("company_id", 0);
        u.put("follow_category", "");
        u.put("follow_city", "");
        users.put(id, u);
        return u;
    }

    private static JSONObject newMaster(String nickname, String company, String city, String skill, String intro) {
        JSONObject u = newUser("seed", String.valueOf(nextUser), nickname,
                storeMedia("image/png", Base64.getDecoder().decode(SEED_PNG)));
        u.put("is_expert", 1);
        u.put("title", company);
        u.put("city", city);
        u.put("skill", skill);
        u.put("follow_category", skill);
        u.put("follow_city", city);
        u.put("intro", intro);
        return u;
    }

    private static JSONObject newQuestion(int userId, int category, String description, String attachment,
                                          String dateadd) {
        JSONObject q = new JSONObject();
        int id = nextQuestion++;
        q.put("id", id);
        q.put("user_id", userId);
        q.put("category_id", category);
        q.put("title", description);
        q.put("description", description);
        q.put("tag", categoryName.get(category));
        q.put("attachment", attachment);
        q.put("status", 1);
        q.put("best_answer", 0);
        q.put("dateadd", dateadd);
        questions.put(id, q);
        return q;
    }

    private static JSONObject newAnswer(JSONObject q, int userId, String content, String dateadd) {
        JSONObject a = new JSONObject();
        int id = nextAnswer++;
        a.put("id", id);
        a.put("question_id", q.getIntValue("id"));
        a.put("user_id", userId);
        a.put("content", content);
        a.put("dateadd", dateadd);
        answers.put(id, a);
        chats.put(id, new ArrayList<JSONObject>());
        newMessage(id, userId, content, dateadd);
        return a;
    }

    private static JSONObject newMessage(int answerId, int userId, String content, String dateadd) {
        JSONObject m = new JSONObject();
        m.put("id", nextMessage++);
        m.put("answer_id", answerId);
        m.put("user_id", userId);
        m.put("content", content);
        m.put("dateadd", dateadd);
        chats.get(answerId).add(m);
        return m;
    }

    private static void addCategory(int id, String name, String... children) {
        JSONObject top = new JSONObject();
        top.put("id", id);
        top.put("name", name);
        JSONArray list = new JSONArray();
        categoryParent.put(id, 0);
        categoryName.put(id, name);
        for (int i = 0; i < children.length; i++) {
            int childId = id * 100 + i + 1;
            JSONObject child = new JSONObject();
            child.put("id", childId);
            child.put("name", children[i]);
            child.put("children", new JSONArray());
            list.add(child);
            categoryParent.put(childId, id);
            categoryName.put(childId, children[i]);
        }
        top.put("children", list);
        categories.add(top);
    }

    /** Clears everything and loads the seed data. */
    static void seed() {
        for (Map<?, ?> m : Arrays.<Map<?, ?>>asList(users, questions, answers, chats, media, settings, unread,
                lastRequests, categoryParent, categoryName)) {
            m.clear();
        }
        nextUser = 1;
        nextQuestion = 1;
        nextAnswer = 1;
        nextMessage = 1;
        nextMedia = 1;

        categories = new JSONArray();
        addCategory(1, "购车置业", "新车选购", "二手车");
        addCategory(2, "用车知识", "驾驶技巧", "用车常识");
        addCategory(3, "养车护车", "保养", "美容装饰");
        addCategory(4, "修车", "发动机", "底盘电路");
        addCategory(5, "车险", "投保", "理赔");
        addCategory(6, "交通法规", "违章处理", "驾照年审");
        addCategory(7, "车改", "外观改装", "动力改装");
        addCategory(8, "赛车", "赛事资讯", "赛道体验");

        settings.put("find_school", LINK_BASE + "school");
        settings.put("find_teacher", LINK_BASE + "teacher");
        settings.put("teacher_communication", LINK_BASE + "teacher_communication");

        JSONObject wang = newMaster("王师傅", "北京永达汽车服务有限公司", "010", "3,4", "二十年修车经验，擅长发动机故障");
        JSONObject li = newMaster("李工", "上海大众特约维修站", "021", "1,2,4", "大众品牌技术经理");
        JSONObject zhang = newMaster("张经理", "广州平安车险理赔中心", "020", "5,6", "车险理赔十年");
        JSONObject owner = newUser("seed", String.valueOf(nextUser), "车主小陈", "");
        owner.put("city", "010");
        int ownerId = owner.getIntValue("id");

        JSONObject q1 = newQuestion(ownerId, 301, "新车首保应该什么时候做？需要注意哪些项目？", "", hoursAgo(72));
        JSONObject a1 = newAnswer(q1, wang.getIntValue("id"),
                "一般是3000到5000公里或者3个月内，以保养手册为准。首保主要换机油机滤，顺便检查底盘和轮胎。", hoursAgo(70));
        newMessage(a1.getIntValue("id"), ownerId, "首保一定要回4S店做吗？", hoursAgo(69));
        newMessage(a1.getIntValue("id"), wang.getIntValue("id"), "首保建议回4S店，免费而且不影响质保。", hoursAgo(68));
        q1.put("best_answer", a1.getIntValue("id"));
        q1.put("status", 2);

        JSONObject q2 = newQuestion(ownerId, 401, "发动机冷启动有异响，热车后就消失了，是什么问题？", "", hoursAgo(30));
        newAnswer(q2, wang.getIntValue("id"), "多半是液压挺柱或者正时链条张紧器，冷车机油压力没上来时会响，建议先换一次标号合适的机油看看。", hoursAgo(28));
        newAnswer(q2, li.getIntValue("id"), "也可能是发电机或者涨紧轮皮带，打开机盖听一下响声位置。", hoursAgo(20));

        JSONObject q3 = newQuestion(ownerId, 501, "车险快到期了，第三者责任险买多少合适？", "", hoursAgo(10));
        newAnswer(q3, zhang.getIntValue("id"), "城市里建议至少100万，保费差得不多，出事时差别很大。", hoursAgo(9));

        JSONObject q4 = newQuestion(ownerId, 101, "第一次买车，贷款划算还是全款划算？", "", hoursAgo(5));
        newAnswer(q4, li.getIntValue("id"), "看厂家有没有免息政策，有免息就贷款，没有的话手续费算下来全款更划算。", hoursAgo(4));

        newQuestion(ownerId, 601, "高速上错过出口可以倒车吗？", "", hoursAgo(1));
    }
}
