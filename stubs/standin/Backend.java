/*
 * Stand-in for the app's backend (the "<Name>.ashx" endpoints), which can't be reached here; part of
 * StandInServer, which also plays the cloud storage. Start it through StandInServer:
 * `java -cp <classes>:fastjson.jar standin.StandInServer [port]` or `new StandInServer(0).start()`.
 * All state (users with real/decoy password hashes, folders, files, notes, messages, feedback, SMS codes,
 * upload token ids) lives in memory in this instance. Every request's token is checked against
 * KeyBuilder.buildToken of the same values the app signs.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elbelio.photo.iutil.HashUtil;
import com.elbelio.photo.iutil.KeyBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Backend {
    private static final long FREE_SPACE_KB = 1048576;
    private static final int PAGE_SIZE = 10;
    /** The app's EncryptUtils key (AES/ECB/PKCS5Padding, Base64) for folder names and notes. */
    private static final byte[] AES_KEY = "Vt7qLm2XpR9cW4sN".getBytes(StandardCharsets.UTF_8);
    // VipID, VipTitle, VipSummary, VipVision, VipPrice, VipSale, Days, Storage (KB)
    private static final String[][] VIP_ITEMS = {
            {"1", "VIP 1个月", "空间扩充至10G", "", "6.00", "", "30", "10485760"},
            {"2", "VIP 3个月", "空间扩充至10G", "", "15.00", "省3元", "90", "10485760"},
            {"3", "VIP 12个月", "空间扩充至10G", "推荐", "50.00", "省22元", "365", "10485760"}};
    private static final String[][] SVIP_ITEMS = {
            {"11", "SVIP 1个月", "空间扩充至100G", "", "18.00", "", "30", "104857600"},
            {"12", "SVIP 12个月", "空间扩充至100G", "推荐", "168.00", "省48元", "365", "104857600"}};

    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("XMVailUser", "XMUserPwdMod",
            "DDAXMGetFolderList", "XMAddFolder", "XMDelFolder", "XMEditFolder", "DDXMGetToken", "DDAXMAddPic",
            "DDAXMAddVideo", "DDAXMAddAudio", "DDXMGetNoteList", "DDXMAddNote", "DDXMEditNote", "XMDelNote",
            "XMGetMessageList", "XMAddMessage", "XMDelMsgAdmin", "XMGetMyAdvice", "XMAddAdvice", "XMSetMobileCode",
            "XMBindMobile", "XMVailCode", "AXMGetVipItem", "AXMGetSVipItem", "AXMAddVipOrder", "XMGetVipStat"));

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Folder> folders = new ArrayList<>();
    private final List<Rec> notes = new ArrayList<>();
    private final List<Rec> messages = new ArrayList<>();
    private final List<Rec> advices = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> upTokenIds = new HashSet<>();
    private final Set<String> admins = new HashSet<>();
    /** The server-side prompt of the picture folder list: content, title, button text, url; and the ad mode. */
    private String[] prompt = {"", "", "", ""};
    private int adMode;
    private int seq = 10000;

    private static class User {
        String id, word1 = "", word2 = "", phone = "", pairId = "";
        int isReal, vip;
        long available = FREE_SPACE_KB;
    }

    private static class Folder {
        int id, type, isDefault;
        String userId, name, cover = "";
        final List<FileRec> files = new ArrayList<>();
    }

    private static class FileRec {
        int id;
        String key, pic;
        long kb;
    }

    /** A note, a message board post or a feedback entry. */
    private static class Rec {
        int id;
        String userId, content, clientName = "";
        long time = System.currentTimeMillis();
    }

    Backend(StandInServer server) {
        this.server = server;
        // the app's fixed test account: phone 13012341234 signs in with hash(hash("123"))
        User test = newUser(HashUtil.hash(HashUtil.hash("123")), 1);
        test.phone = "13012341234";
    }

    // ---- test hooks ----

    synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    synchronized void setPrompt(String content, String title, String button, String url, int adMode) {
        this.prompt = new String[]{content, title, button, url};
        this.adMode = adMode;
    }

    synchronized void setAdmin(String userId) {
        admins.add(userId);
    }

    synchronized void setAvailable(String userId, long kb) {
        users.get(userId).available = kb;
    }

    synchronized Map<String, Object> user(String id) {
        User u = users.get(id);
        return u == null ? null : userJson(u).fluentPut("Phone", realOf(u).phone);
    }

    // ---- endpoints ----

    /** Answers one request, or null for an unknown endpoint. */
    synchronized JSONObject call(String name, Map<String, String> p) {
        if (!ENDPOINTS.contains(name)) {
            return null;
        }
        String[] signed;
        switch (name) {
            case "XMVailUser":
                signed = new String[]{"timestamp", "imei", "pwd"};
                break;
            case "XMSetMobileCode":
                signed = new String[]{"timestamp", "phone"};
                break;
            case "XMVailCode":
                signed = new String[]{"timestamp", "phone", "imei"};
                break;
            default:
                signed = new String[]{"timestamp", "userid"};
        }
        String[] values = new String[signed.length];
        for (int i = 0; i < signed.length; i++) {
            values[i] = get(p, signed[i]);
        }
        if (!KeyBuilder.buildToken(values).equals(get(p, "token"))) {
            return reply(-1, "token错误");
        }
        User u = users.get(get(p, "userid"));
        if (signed[1].equals("userid") && u == null) {
            return reply(-1, "用户不存在");
        }
        switch (name) {
            case "XMVailUser":
                return vailUser(p);
            case "XMUserPwdMod":
                return pwdMod(u, p);
            case "DDAXMGetFolderList":
                return folderList(u, p);
            case "XMAddFolder":
                return addFolder(u, p);
            case "XMDelFolder":
                return delFolder(u, p);
            case "XMEditFolder":
                return editFolder(u, p);
            case "DDXMGetToken":
                return getToken();
            case "DDAXMAddPic":
                return addFile(u, p, 0, get(p, "key"), get(p, "key").replace("DD.", "DD.320"), "picsize");
            case "DDAXMAddVideo":
                return addFile(u, p, 1, get(p, "key2"), get(p, "key"), "videosize");
            case "DDAXMAddAudio":
                return addFile(u, p, 1, get(p, "key3"), "", "audiosize");
            case "DDXMGetNoteList":
                return page(mine(notes, u), p, null, true);
            case "DDXMAddNote":
            case "DDXMEditNote":
                return saveNote(u, p, name.equals("DDXMEditNote"));
            case "XMDelNote":
                return delNote(u, p);
            case "XMGetMessageList":
                return page(messages, p, isAdmin(u.id) ? 1 : 0, false);
            case "XMAddMessage":
                return addRec(messages, u, get(p, "content"), get(p, "clientModel"));
            case "XMDelMsgAdmin":
                return delMessage(u, p);
            case "XMGetMyAdvice":
                List<Rec> mine = mine(advices, u);
                return mine.isEmpty() ? reply(0, "") : reply(1, "").fluentPut("result", recsJson(mine));
            case "XMAddAdvice":
                return addRec(advices, u, get(p, "content"), "");
            case "XMSetMobileCode":
                return setMobileCode(p);
            case "XMBindMobile":
                return bindMobile(u, p);
            case "XMVailCode":
                return vailCode(p);
            case "AXMGetVipItem":
                return vipItems(u, VIP_ITEMS);
            case "AXMGetSVipItem":
                return vipItems(u, SVIP_ITEMS);
            case "AXMAddVipOrder":
                return addOrder(u, p);
            case "XMGetVipStat":
                return reply(1, "").fluentPut("result", new JSONObject().fluentPut("UserVip", u.vip)
                        .fluentPut("Available", u.available).fluentPut("AvailableToken", availableToken(u)));
            default:
                return null;
        }
    }

    /** type 0 register, 1 login (by password, or by phone + password), 2 set the decoy password. */
    private JSONObject vailUser(Map<String, String> p) {
        String pwd = get(p, "pwd");
        String type = get(p, "type");
        if (pwd.isEmpty()) {
            return reply(-2, "请输入密码");
        }
        if (type.equals("0")) {
            if (owner(pwd) != null) {
                return reply(-4, "该密码已设置过，请直接输入密码进入");
            }
            return reply(1, "").fluentPut("result", userJson(newUser(pwd, 1)));
        } else if (type.equals("1")) {
            User found;
            if (!get(p, "phone").isEmpty()) {
                User real = byPhone(get(p, "phone"));
                found = real == null ? null : pairMember(real, pwd);
                if (found == null) {
                    return reply(-2, "手机号或密码错误");
                }
            } else {
                found = owner(pwd);
                if (found == null) {
                    return reply(-3, "该密码尚未设置，是否设为新密码？");
                }
            }
            return reply(1, "").fluentPut("result", userJson(found));
        } else if (type.equals("2")) {
            User real = users.get(get(p, "userid"));
            if (real == null || real.isReal != 1) {
                return reply(-1, "用户不存在");
            }
            if (pwd.equals(real.word1)) {
                return reply(-2, "诱骗密码不能与密码相同");
            }
            User other = owner(pwd);
            if (other != null && realOf(other) != real) {
                return reply(-2, "该密码已被使用，请换一个");
            }
            User decoy = users.get(real.pairId);
            if (decoy == null) {
                decoy = newUser(real.word1, 0);
                decoy.pairId = real.id;
                real.pairId = decoy.id;
            }
            real.word2 = pwd;
            decoy.word2 = pwd;
            return reply(1, "").fluentPut("result", userJson(decoy));
        }
        return reply(-2, "参数错误");
    }

    /** type 0 changes the real password, 1 the decoy one; both records of the pair carry both. */
    private JSONObject pwdMod(User u, Map<String, String> p) {
        User real = realOf(u);
        User decoy = users.get(real.pairId);
        String oldPwd = get(p, "oldpwd");
        String newPwd = get(p, "newpwd");
        User other = owner(newPwd);
        if (newPwd.isEmpty()) {
            return reply(-2, "请输入新密码");
        }
        if (other != null && realOf(other) != real) {
            return reply(-2, "该密码已被使用，请换一个");
        }
        if (get(p, "type").equals("1")) {
            if (decoy == null) {
                return reply(-2, "尚未设置诱骗密码");
            }
            if (!oldPwd.equals(real.word2)) {
                return reply(-2, "原诱骗密码错误");
            }
            if (newPwd.equals(real.word1)) {
                return reply(-2, "诱骗密码不能与密码相同");
            }
            real.word2 = newPwd;
            decoy.word2 = newPwd;
        } else {
            if (!oldPwd.equals(real.word1)) {
                return reply(-2, "原密码错误");
            }
            if (newPwd.equals(real.word2)) {
                return reply(-2, "密码不能与诱骗密码相同");
            }
            real.word1 = newPwd;
            if (decoy != null) {
                decoy.word1 = newPwd;
            }
        }
        return reply(1, "密码修改成功").fluentPut("result", userJson(u));
    }

    private JSONObject folderList(User u, Map<String, String> p) {
        JSONArray result = new JSONArray();
        for (Folder f : folders(u, toInt(get(p, "type")))) {
            result.add(folderJson(f));
        }
        // ext..ext4: the server-side prompt (content, title, button, first-start title/text), ext5 ad mode, ext6 prompt url
        return reply(1, "").fluentPut("result", result).fluentPut("ext", prompt[0]).fluentPut("ext1", prompt[1])
                .fluentPut("ext2", prompt[2]).fluentPut("ext3", "").fluentPut("ext4", "").fluentPut("ext5", adMode)
                .fluentPut("ext6", prompt[3]);
    }

    private JSONObject addFolder(User u, Map<String, String> p) {
        if (!get(p, "uptokenid").isEmpty() && !upTokenIds.contains(get(p, "uptokenid"))) {
            return reply(-1, "上传凭证无效");
        }
        String name = decrypt(get(p, "foldername"));
        if (name == null || name.trim().isEmpty()) {
            return reply(-2, "请输入文件夹名称");
        }
        int type = toInt(get(p, "type"));
        folders(u, type); // the default folder comes first
        return reply(1, "").fluentPut("result", folderJson(newFolder(u, type, name.trim(), 0)));
    }

    private JSONObject delFolder(User u, Map<String, String> p) {
        Folder f = folder(u, toInt(get(p, "folderid")));
        if (f == null) {
            return reply(-2, "文件夹不存在");
        }
        if (f.isDefault == 1) {
            return reply(-2, "默认文件夹不能删除");
        }
        for (FileRec file : f.files) {
            u.available += file.kb;
        }
        folders.remove(f);
        return reply(1, "");
    }

    /** key "foldername": value1 is the encrypted new name; key "pic": value1 is the uploaded cover's key. */
    private JSONObject editFolder(User u, Map<String, String> p) {
        Folder f = folder(u, toInt(get(p, "folderid")));
        String value = get(p, "value1");
        if (f == null) {
            return reply(-2, "文件夹不存在");
        }
        if (get(p, "key").equals("foldername")) {
            String name = decrypt(value);
            if (name == null || name.trim().isEmpty()) {
                return reply(-2, "请输入文件夹名称");
            }
            f.name = name.trim();
        } else if (get(p, "key").equals("pic")) {
            if (!server.hasObject(value)) {
                return reply(-2, "封面图片未上传");
            }
            f.cover = value;
        } else {
            return reply(-2, "参数错误");
        }
        return reply(1, "").fluentPut("result", folderJson(f));
    }

    /** Upload tokens with 10 extra characters at index 10, which KeyBuilder.removeSegment takes out again. */
    private JSONObject getToken() {
        String id = "UT" + (++seq);
        upTokenIds.add(id);
        return reply(1, "").fluentPut("result", new JSONObject()
                .fluentPut("UpTokenPic", padToken(server.makeUpToken("photo-pic")))
                .fluentPut("UpTokenVideo", padToken(server.makeUpToken("photo-video")))
                .fluentPut("UpTokenID", id));
    }

    /** Records an uploaded file (its object must be stored) in the folder and takes its size from the space. */
    private JSONObject addFile(User u, Map<String, String> p, int type, String key, String picKey, String sizeParam) {
        long kb = toInt(get(p, sizeParam));
        if (!get(p, "uptokenid").isEmpty() && !upTokenIds.contains(get(p, "uptokenid"))) {
            return reply(-1, "上传凭证无效");
        }
        if (!server.hasObject(key)) {
            return reply(-2, "文件未上传成功，请重试");
        }
        if (kb > u.available) {
            return reply(-2, "空间不足，请升级VIP扩充空间");
        }
        Folder f = folder(u, toInt(get(p, "folderid")));
        if (f == null) {
            f = folders(u, type).get(0);
        }
        FileRec file = new FileRec();
        file.id = ++seq;
        file.key = key;
        file.pic = picKey;
        file.kb = kb;
        f.files.add(file);
        u.available -= kb;
        return reply(1, "").fluentPut("result", new JSONObject().fluentPut("Available", u.available)
                .fluentPut("AvailableToken", availableToken(u)).fluentPut("FileID", file.id)
                .fluentPut("FolderID", f.id).fluentPut("FileName", url(key)).fluentPut("Pic", url(picKey)));
    }

    private JSONObject saveNote(User u, Map<String, String> p, boolean edit) {
        String content = decrypt(get(p, "content"));
        if (content == null || content.trim().isEmpty()) {
            return reply(-2, "请输入内容");
        }
        if (!edit) {
            return addRec(notes, u, content, "");
        }
        Rec note = find(notes, u, toInt(get(p, "recid")));
        if (note == null) {
            return reply(-2, "记事不存在");
        }
        note.content = content;
        return reply(1, "").fluentPut("result", noteJson(note));
    }

    private JSONObject delNote(User u, Map<String, String> p) {
        Rec note = find(notes, u, toInt(get(p, "recid")));
        if (note == null) {
            return reply(-2, "记事不存在");
        }
        notes.remove(note);
        return reply(1, "");
    }

    private JSONObject delMessage(User u, Map<String, String> p) {
        if (!isAdmin(u.id)) {
            return reply(-1, "没有删除留言的权限");
        }
        Rec message = find(messages, null, toInt(get(p, "recid")));
        if (message == null) {
            return reply(-2, "留言不存在");
        }
        messages.remove(message);
        return reply(1, "");
    }

    /** otype 0: code for binding the phone, 1: code for signing in with it. The code goes to the log. */
    private JSONObject setMobileCode(Map<String, String> p) {
        String phone = get(p, "phone");
        User bound = byPhone(phone);
        User u = users.get(get(p, "userid"));
        if (!phone.matches("\\d{11}")) {
            return reply(-2, "手机号格式不正确");
        }
        if (get(p, "otype").equals("1") && bound == null) {
            return reply(-2, "该手机号未绑定账号");
        }
        if (!get(p, "otype").equals("1") && bound != null && (u == null || bound != realOf(u))) {
            return reply(-2, "该手机号已绑定其他账号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        StandInServer.log("SMS to " + phone + ": 验证码 " + code);
        return reply(1, "");
    }

    private JSONObject bindMobile(User u, Map<String, String> p) {
        String phone = get(p, "phone");
        User bound = byPhone(phone);
        if (!get(p, "code").equals(codes.get(phone))) {
            return reply(-2, "验证码错误");
        }
        if (bound != null && bound != realOf(u)) {
            return reply(-2, "该手机号已绑定其他账号");
        }
        codes.remove(phone);
        realOf(u).phone = phone;
        return reply(1, "");
    }

    private JSONObject vailCode(Map<String, String> p) {
        String phone = get(p, "phone");
        if (!get(p, "code").equals(codes.get(phone))) {
            return reply(-2, "验证码错误");
        }
        if (byPhone(phone) == null) {
            return reply(-2, "该手机号未绑定账号");
        }
        codes.remove(phone);
        return reply(1, "");
    }

    private JSONObject vipItems(User u, String[][] items) {
        JSONArray result = new JSONArray();
        for (String[] item : items) {
            result.add(new JSONObject().fluentPut("VipID", item[0]).fluentPut("VipTitle", item[1])
                    .fluentPut("VipSummary", item[2]).fluentPut("VipVision", item[3]).fluentPut("VipPrice", item[4])
                    .fluentPut("VipSale", item[5]).fluentPut("Days", item[6]).fluentPut("Storage", item[7])
                    .fluentPut("BuyStorage", item[7]).fluentPut("NowStorage", "" + u.available)
                    .fluentPut("UserVipEnd", "").fluentPut("Amount", item[4]));
        }
        JSONObject ext = new JSONObject().fluentPut("DefaultID", 0).fluentPut("WXPay", 1)
                .fluentPut("IsSVIP", u.vip > 0 ? 1 : 0).fluentPut("Des1", "")
                .fluentPut("Des2", "开通后立即生效，会员期间享有扩充的存储空间").fluentPut("Des3", "")
                .fluentPut("Des4", "支付遇到问题可在留言板留言");
        return reply(1, "").fluentPut("result", result).fluentPut("ext", ext);
    }

    /** An order that stays unpaid: paying is the billing service's job, which isn't here. */
    private JSONObject addOrder(User u, Map<String, String> p) {
        String[] item = null;
        for (String[] candidate : concat(VIP_ITEMS, SVIP_ITEMS)) {
            if (candidate[0].equals(get(p, "itemid"))) {
                item = candidate;
            }
        }
        if (item == null) {
            return reply(-2, "商品不存在");
        }
        if (!get(p, "paytype").equals("1") && !get(p, "paytype").equals("2")) {
            return reply(-2, "请选择支付方式");
        }
        String price = item[4];
        JSONObject pay = new JSONObject().fluentPut("OrderID", "SO" + (++seq)).fluentPut("Price", price)
                .fluentPut("MoneyToken", KeyBuilder.buildToken(get(p, "timestamp"), price))
                .fluentPut("Partner", "standin-partner").fluentPut("Seller", "standin-seller")
                .fluentPut("PrivateKey", "standin-private-key").fluentPut("WXPartner", "standin-wx-partner")
                .fluentPut("WXKey", "standin-wx-key").fluentPut("WXID", "standin-wx-id");
        StandInServer.log("order " + pay.getString("OrderID") + " for " + u.id + ": " + item[1] + " " + price + " (unpaid)");
        return reply(1, "").fluentPut("result", pay);
    }

    // ---- helpers ----

    private User newUser(String word1, int isReal) {
        User u = new User();
        u.id = "" + (++seq);
        u.word1 = word1;
        u.isReal = isReal;
        users.put(u.id, u);
        return u;
    }

    private User realOf(User u) {
        return u.isReal == 1 ? u : users.get(u.pairId);
    }

    /** The user a password hash opens: the real user for Word1, the decoy user for Word2. */
    private User owner(String pwd) {
        for (User u : users.values()) {
            if (u.isReal == 1 && pairMember(u, pwd) != null) {
                return pairMember(u, pwd);
            }
        }
        return null;
    }

    private User pairMember(User real, String pwd) {
        if (pwd.equals(real.word1)) {
            return real;
        }
        return !real.word2.isEmpty() && pwd.equals(real.word2) ? users.get(real.pairId) : null;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.isReal == 1 && !phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private boolean isAdmin(String userId) {
        return admins.contains(userId);
    }

    private String availableToken(User u) {
        return KeyBuilder.buildToken(u.id, u.available + "");
    }

    /** The user's folders of a type, the default one made on first use. */
    private List<Folder> folders(User u, int type) {
        List<Folder> result = new ArrayList<>();
        for (Folder f : folders) {
            if (f.userId.equals(u.id) && f.type == type) {
                result.add(f);
            }
        }
        if (result.isEmpty()) {
            result.add(newFolder(u, type, "默认文件夹", 1));
        }
        return result;
    }

    private Folder newFolder(User u, int type, String name, int isDefault) {
        Folder f = new Folder();
        f.id = ++seq;
        f.userId = u.id;
        f.type = type;
        f.name = name;
        f.isDefault = isDefault;
        folders.add(f);
        return f;
    }

    private Folder folder(User u, int id) {
        for (Folder f : folders) {
            if (f.id == id && f.userId.equals(u.id)) {
                return f;
            }
        }
        return null;
    }

    private JSONObject folderJson(Folder f) {
        String picNew = f.cover;
        for (int i = f.files.size() - 1; i >= 0 && picNew.isEmpty(); i--) {
            picNew = f.files.get(i).pic;
        }
        return new JSONObject().fluentPut("FolderID", f.id).fluentPut("FolderName", f.name)
                .fluentPut("Count", f.files.size()).fluentPut("PicNew", url(picNew)).fluentPut("IsDefault", f.isDefault);
    }

    private JSONObject userJson(User u) {
        return new JSONObject().fluentPut("UserID", u.id).fluentPut("Word1", u.word1).fluentPut("Word2", u.word2)
                .fluentPut("IsReal", u.isReal).fluentPut("UserVip", u.vip).fluentPut("IsExpired", 0)
                .fluentPut("Available", u.available).fluentPut("AvailableToken", availableToken(u));
    }

    private JSONObject addRec(List<Rec> list, User u, String content, String clientName) {
        if (content.trim().isEmpty()) {
            return reply(-2, "请输入内容");
        }
        Rec rec = new Rec();
        rec.id = ++seq;
        rec.userId = u.id;
        rec.content = content;
        rec.clientName = clientName;
        list.add(rec);
        return reply(1, "").fluentPut("result", list == notes ? noteJson(rec) : recJson(rec));
    }

    private Rec find(List<Rec> list, User u, int id) {
        for (Rec rec : list) {
            if (rec.id == id && (u == null || rec.userId.equals(u.id))) {
                return rec;
            }
        }
        return null;
    }

    private List<Rec> mine(List<Rec> list, User u) {
        List<Rec> result = new ArrayList<>();
        for (Rec rec : list) {
            if (rec.userId.equals(u.id)) {
                result.add(rec);
            }
        }
        return result;
    }

    /** Page "pagenum" (0-based, 10 each, newest first); an empty page is code 0. ext is set when given. */
    private JSONObject page(List<Rec> list, Map<String, String> p, Integer ext, boolean asNotes) {
        List<Rec> newest = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            newest.add(list.get(i));
        }
        int from = toInt(get(p, "pagenum")) * PAGE_SIZE;
        List<Rec> page = from < 0 || from >= newest.size() ? new ArrayList<Rec>()
                : newest.subList(from, Math.min(newest.size(), from + PAGE_SIZE));
        JSONObject reply = page.isEmpty() ? reply(0, "") : reply(1, "");
        if (!page.isEmpty()) {
            JSONArray result = new JSONArray();
            for (Rec rec : page) {
                result.add(asNotes ? noteJson(rec) : recJson(rec));
            }
            reply.put("result", result);
        }
        if (ext != null) {
            reply.put("ext", ext);
        }
        return reply;
    }

    private JSONArray recsJson(List<Rec> list) {
        JSONArray result = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            result.add(recJson(list.get(i)));
        }
        return result;
    }

    private JSONObject noteJson(Rec rec) {
        return new JSONObject().fluentPut("RecID", rec.id).fluentPut("Content", rec.content)
                .fluentPut("Title", rec.content.length() > 20 ? rec.content.substring(0, 20) : rec.content)
                .fluentPut("PostTime", time(rec.time));
    }

    private JSONObject recJson(Rec rec) {
        return new JSONObject().fluentPut("RecID", rec.id).fluentPut("Content", rec.content)
                .fluentPut("ReplyContent", "").fluentPut("ReplyColor", "").fluentPut("PostTime", time(rec.time))
                .fluentPut("ClientName", rec.clientName);
    }

    private String padToken(String token) {
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            extra.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return token.substring(0, 10) + extra + token.substring(10);
    }

    /** The app's EncryptUtils.encrypt undone; null when the text isn't its output. */
    private static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String url(String key) {
        return key == null || key.isEmpty() ? "" : server.baseUrl() + key;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private static String[][] concat(String[][] a, String[][] b) {
        String[][] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String get(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static JSONObject reply(int code, String des) {
        return new JSONObject().fluentPut("code", code).fluentPut("des", des);
    }
}
