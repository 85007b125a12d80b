#!/usr/bin/env python3
"""Stand-in for the app's JSON server (Contst.url, "jsonapi.ashx"), which can't be had.

A small working replacement, Python 3 standard library only: it takes the app's form POSTs
(strMethod, Data = JSON text, strToken, ImgByte, Para), does the work of each strMethod on state it
keeps in memory while it runs, and answers in the shapes the app parses. A refusal is an answer
whose "res" is not empty. Pictures sent as ImgByte (Base64 JPEG) are served back by GET /img/<name>,
the bottle's firmware images by GET /fw/3.bin and /fw/4.bin.

    python3 stubs/api_server.py PORT      (0 = any free port; the port is printed on start)

The app is pointed at it by setting BaseAPI.API_SERVER to http://127.0.0.1:PORT/jsonapi.ashx.
"""
import base64
import binascii
import datetime
import json
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LOCK = threading.Lock()
USERS = {}    # UserID -> the user's fields, with the names the app reads
IMAGES = {}   # file name -> JPEG bytes
PLANS = {}    # (UserID, Type "1" science / "2" self) -> [{PlayTime, PlayValue, Type, Flag}]
LOGS = []     # feeding logs as the bottle reported them, with LogID and AddDate
VACCINATIONS = {}  # (UserID, VaccineLog) -> {"IsPass": 0 to do / 1 done / 2 delayed, "DelayTime"}
NEXT_ID = [1]

USER_FIELDS = ["UserID", "UserName", "Password", "NickName", "Address", "AddressDetail", "FINDPASS",
               "Email", "Img", "ImgByte", "Gender", "Age", "Birthday", "weight", "BabyHeight", "Flag",
               "Type", "HardID", "HardName", "MobileID", "PlayType", "ADDTime"]
DATE_TIME = "%Y-%m-%d %H:%M:%S"


def now():
    return datetime.datetime.now().strftime(DATE_TIME)


def parse_date(text):
    """A date the app sends ("2026-1-5", "2026/01/05", with or without a time) as a datetime."""
    day, _, clock = text.strip().replace("/", "-").partition(" ")
    y, m, d = (int(p) for p in day.split("-"))
    h, mi, s = ((int(p) for p in clock.split(":")) if clock else (0, 0, 0))
    return datetime.datetime(y, m, d, h, mi, s)


def res(text):
    return {"res": text}


def next_id():
    NEXT_ID[0] += 1
    return str(NEXT_ID[0] - 1)


def find_user(name):
    return next((u for u in USERS.values() if u["UserName"] == name), None)


def user_reply(user):
    return {k: user.get(k, "") for k in USER_FIELDS}


def set_fields(user, data, img_byte, host):
    """Copies the fields Data gives ("-1" means keep) and saves a sent picture."""
    for key in USER_FIELDS:
        if key in ("UserID", "UserName", "Password", "ADDTime", "Img", "ImgByte"):
            continue
        value = data.get(key)
        if value is not None and value != "-1":
            user[key] = parse_date(value).strftime(DATE_TIME) if key == "Birthday" and value else value
    if img_byte:
        name = "%s_%s" % (user["UserID"], data.get("Img") or "img.jpg")
        IMAGES[name] = base64.b64decode(img_byte)
        user["Img"] = "http://%s/img/%s" % (host, name)


def login(data, form, host):
    user = find_user(data.get("UserName", ""))
    if user is None or user["Password"] != data.get("Password"):
        return res("false")
    return user_reply(user)


def check_user_name(data, form, host):
    return res("IsUsed" if find_user(data.get("UserName", "")) else "UnUsed")


def add_user(data, form, host):
    name = data.get("UserName", "")
    if not name or find_user(name):
        return res("IsUsed")
    user = {k: "" for k in USER_FIELDS}
    user.update(UserID=next_id(), UserName=name, Password=data.get("Password", ""), ADDTime=now())
    set_fields(user, data, form.get("ImgByte"), host)
    USERS[user["UserID"]] = user
    return user_reply(user)


def find_pass(data, form, host):
    user = find_user(data.get("UserName", ""))
    return res("True" if user and user["Email"] == data.get("Email") else "False")


def modi_pass_word(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None or user["Password"] != data.get("Password"):
        return res("false")
    user["Password"] = data.get("NewPassword", "")
    return res("true")


def update_user(data, form, host):
    para = json.loads(form.get("Para") or "{}")
    user = find_user(para.get("UserName", ""))
    if user is None or user["Password"] != para.get("Password"):
        return res("false")
    set_fields(user, data, form.get("ImgByte"), host)
    return user_reply(user)


# recommended science plan by the baby's age in months: (up to month, feeding times, ml each)
SCHEDULES = [(1, ["00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00", "21:00"], 80),
             (3, ["02:00", "06:00", "10:00", "14:00", "18:00", "22:00"], 120),
             (6, ["06:00", "10:00", "14:00", "18:00", "22:00"], 160),
             (12, ["07:00", "11:00", "15:00", "19:00"], 200),
             (None, ["07:00", "12:00", "18:00"], 240)]


def age_in_months(user):
    if not user["Birthday"]:
        return 0
    born, today = parse_date(user["Birthday"]), datetime.date.today()
    return (today.year - born.year) * 12 + today.month - born.month


def recommended_plan(user):
    months = age_in_months(user)
    times, ml = next((t, ml) for limit, t, ml in SCHEDULES if limit is None or months <= limit)
    day = datetime.date.today().isoformat()
    return [{"PlayTime": "%s %s:00" % (day, t), "PlayValue": str(ml), "Type": "1", "Flag": "1"} for t in times]


def plan_of(user, play_type):
    """The user's saved plan of that type; a science plan never saved is the recommended one."""
    saved = PLANS.get((user["UserID"], play_type))
    if saved is None and play_type == "1":
        return recommended_plan(user)
    return saved or []


def current_plan(user):
    """The entries of the plan the user has switched on (PlayType), or none."""
    return plan_of(user, user["PlayType"])


def get_my_last_play(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    return {"content": plan_of(user, data.get("Type", ""))}


def day_total(entries):
    return sum(float(e["PlayValue"]) for e in entries if e.get("Flag") == "1")


def logs_of(user_id, since):
    """The user's logs from that day on, newest first."""
    return sorted((l for l in LOGS if l["UserID"] == user_id and parse_date(l["shijian"]) >= since),
                  key=lambda l: parse_date(l["shijian"]), reverse=True)


def fed_on(user_id, day):
    """Millilitres drunk (log type "2") that day."""
    return sum(float(l["rongliang"]) for l in logs_of(user_id, day)
               if l["type"] == "2" and parse_date(l["shijian"]).date() == day.date())


def ct_play(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    return {"PlayTotal": day_total(current_plan(user)), "FeedValue": fed_on(user["UserID"], parse_date(data["PlayTime"]))}


def add_log(data, form, host):
    if data.get("UserID") not in USERS:
        return res("no such user")
    log = {k: data.get(k, "") for k in ("UserID", "rongliang", "wendu", "beizhu", "type", "Flag", "DrinkID")}
    log.update(LogID=next_id(), AddDate=now(), shijian=parse_date(data["shijian"]).strftime(DATE_TIME))
    LOGS.append(log)
    return {"LogID": log["LogID"]}


def get_last_log(data, form, host):
    if data.get("UserID") not in USERS:
        return res("no such user")
    return {"content": [{k: v for k, v in l.items() if k != "UserID"} for l in logs_of(data["UserID"], parse_date(data["shijian"]))]}


def creat_play(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    entries = data.get("content") or []
    if user is None or not entries:
        return res("计划创建失败")
    kept = [{k: str(e.get(k, "")) for k in ("PlayTime", "PlayValue", "Type", "Flag")} for e in entries]
    PLANS[(user["UserID"], kept[0]["Type"])] = kept
    return res("成功创建计划")


def update_play_type(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None or data.get("PlayType") not in ("0", "1", "2"):
        return res("false")
    user["PlayType"] = data["PlayType"]
    return res("true")


WEEKDAYS = ["星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"]


def stat_day(data, form, host):
    """Each planned feeding (CountType "0") and each logged feed (CountType "1") of the day."""
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    day = parse_date(data["CountDate"])
    rows = [("0", "", e["PlayValue"], parse_date(e["PlayTime"]).strftime("%H:%M:%S"))
            for e in current_plan(user) if e.get("Flag") == "1"]
    rows += [("1", l["LogID"], l["rongliang"], l["shijian"].split(" ")[1]) for l in reversed(logs_of(user["UserID"], day))
             if l["type"] == "2" and parse_date(l["shijian"]).date() == day.date()]
    return {"content": [{"CountID": str(i + 1), "UserId": user["UserID"], "CountDate": day.strftime(DATE_TIME),
                         "PlayOrDrinkID": pid, "PlayOrDrinkValue": value, "PlayOrDrinkTime": time, "ADDTime": now(),
                         "CountType": kind} for i, (kind, pid, value, time) in enumerate(rows)]}


def days(data):
    first, last = parse_date(data["CountStartDate"]), parse_date(data["CountEndDate"])
    return [first + datetime.timedelta(days=i) for i in range((last - first).days + 1)]


def stat_week(data, form, host):
    """One row a day of the range: the plan's total and the volume fed."""
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    total = day_total(current_plan(user))
    return {"content": [{"UserID": user["UserID"], "Week": WEEKDAYS[d.weekday()], "ThisDate": d.strftime(DATE_TIME),
                         "PlayTotal": total, "FeedValue": fed_on(user["UserID"], d)} for d in days(data)]}


def stat_month(data, form, host):
    """One row a week (seven days from the range's start on): the plan's total and the volume fed."""
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    total, all_days = day_total(current_plan(user)), days(data)
    weeks = [all_days[i:i + 7] for i in range(0, len(all_days), 7)]
    return {"content": [{"UserID": user["UserID"], "WeekNum": str(n + 1), "StartDate": w[0].strftime(DATE_TIME),
                         "EndDate": w[-1].strftime(DATE_TIME), "PlayTotal": total * len(w),
                         "FeedValue": sum(fed_on(user["UserID"], d) for d in w)} for n, w in enumerate(weeks)]}


APP_VERSION = {"version": "1.1", "VersionNum": 2, "beizhu": "Feeding analysis by month", "IsUpdate": "0"}
FIRMWARE_VERSION = 3   # the bottle's newest firmware; an image's ver is version << 1 | 1 for image B
FIRMWARE_WORDS = 64    # image length in 4-byte words


def firmware_image(kind):
    """A TI OAD image of kind "3" (image A) or "4" (image B): CRC, CRC shadow, ver, len and uid,
    little-endian, then the image body."""
    ver = FIRMWARE_VERSION << 1 | (1 if kind == "4" else 0)
    body = bytes((i * 7 + ver) & 0xff for i in range(FIRMWARE_WORDS * 4 - 16))
    rest = struct.pack("<HH4s4x", ver, FIRMWARE_WORDS, b"BBBB" if kind == "4" else b"AAAA") + body
    return struct.pack("<HH", binascii.crc_hqx(rest, 0), 0xFFFF) + rest


def get_app_ver(data, form, host):
    kind = data.get("Type")
    if kind == "1":
        return dict(APP_VERSION, URL="http://%s/app/app.apk" % host)
    if kind in ("3", "4"):
        return {"version": str(FIRMWARE_VERSION), "VersionNum": FIRMWARE_VERSION, "URL": "http://%s/fw/%s.bin" % (host, kind),
                "beizhu": "", "IsUpdate": "0"}
    return res("unknown Type")


def update_hard(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("false")
    user["HardID"], user["HardName"] = data.get("HardID", ""), data.get("HardName", "")
    return res("true")


# the vaccine catalogue: (age in months, dose, must, Chinese name, English name, memo)
VACCINES = [(0, "1", 1, "乙肝疫苗", "Hepatitis B", "Within 24 hours of birth"),
            (0, "1", 1, "卡介苗", "BCG", "Tuberculosis"),
            (1, "2", 1, "乙肝疫苗", "Hepatitis B", ""),
            (2, "1", 1, "脊灰疫苗", "Polio", ""),
            (3, "2", 1, "脊灰疫苗", "Polio", ""),
            (3, "1", 1, "百白破疫苗", "DTaP", "Diphtheria, tetanus, pertussis"),
            (4, "3", 1, "脊灰疫苗", "Polio", ""),
            (4, "2", 1, "百白破疫苗", "DTaP", ""),
            (5, "3", 1, "百白破疫苗", "DTaP", ""),
            (6, "3", 1, "乙肝疫苗", "Hepatitis B", ""),
            (6, "1", 1, "A群流脑疫苗", "Meningococcal A", ""),
            (6, "1", 0, "流感疫苗", "Influenza", "Before the flu season"),
            (8, "1", 1, "麻风疫苗", "Measles, rubella", ""),
            (8, "1", 1, "乙脑减毒活疫苗", "Japanese encephalitis", ""),
            (12, "1", 0, "水痘疫苗", "Varicella", ""),
            (18, "4", 1, "百白破疫苗", "DTaP", ""),
            (18, "1", 1, "麻腮风疫苗", "Measles, mumps, rubella", "")]
NO_DATE = "1900-01-01 00:00:00"


def get_vaccine(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    if user is None:
        return res("no such user")
    done = data.get("GetVType") == "1"
    content = []
    for i, (age, num, must, zh, en, memo) in enumerate(VACCINES):
        log = str(i + 1)
        state = VACCINATIONS.get((user["UserID"], log), {"IsPass": 0, "DelayTime": NO_DATE})
        if (state["IsPass"] == 1) == done:
            content.append({"VaccineLog": log, "VaccineName": zh if data.get("LanguageType") == "1" else en,
                            "VaccineMemo": memo, "Age": age, "VaccineNum": num, "AddTime": user["ADDTime"],
                            "DelayTime": state["DelayTime"], "IsPass": state["IsPass"], "Flag": must})
    return {"content": content}


def update_vaccine(data, form, host):
    user = USERS.get(data.get("UserID", ""))
    logs = [l for l in data.get("StrVaccineLog", "").split(",") if l]
    if user is None or data.get("IsPass") not in ("1", "2") or not logs:
        return res("false")
    for log in logs:
        delay = parse_date(data["DelayTime"]).strftime(DATE_TIME) if data.get("IsPass") == "2" else NO_DATE
        VACCINATIONS[(user["UserID"], log)] = {"IsPass": int(data["IsPass"]), "DelayTime": delay}
    return res("true")


METHODS = {
    "Login": login,
    "CheckUserName": check_user_name,
    "AddUser": add_user,
    "FindPass": find_pass,
    "ModiPassWord": modi_pass_word,
    "UpdateUser": update_user,
    "CTPlay": ct_play,
    "ADDLog": add_log,
    "GetLastLog": get_last_log,
    "GetMyLastPlay": get_my_last_play,
    "CreatPlay": creat_play,
    "UpdatePlayType": update_play_type,
    "StatDataDay": stat_day,
    "StatDataWeek": stat_week,
    "StatDataMonth": stat_month,
    "GetAPPVer": get_app_ver,
    "UpdateHard": update_hard,
    "GetVaccine": get_vaccine,
    "UpdateVaccine": update_vaccine,
}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = self.path.rsplit("/", 1)[-1]
        if self.path.startswith("/img/") and name in IMAGES:
            self.reply(200, IMAGES[name], "image/jpeg")
        elif self.path in ("/fw/3.bin", "/fw/4.bin"):
            self.reply(200, firmware_image(name[0]), "application/octet-stream")
        else:
            self.reply(404, b"", "text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        method = METHODS.get(form.get("strMethod"))
        if method is None:
            answer = res("unknown strMethod")
        else:
            with LOCK:
                answer = method(json.loads(form.get("Data") or "{}"), form, self.headers.get("Host"))
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("api_server listening on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
