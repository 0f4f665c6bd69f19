/*
 * Shared script of the mini browser pages. <lang>_chat_1.htm is the timeline (wv_timeline, bridge
 * IDTimelineActivity.TlgrmServiceJSInterface); <lang>_chat_3.htm is the region chat (wv_chat, bridge
 * IDRegionChatActivity.RegionChatJSInterface). Each page sets PAGE ('timeline' or 'region') and its
 * labels L before this file. The Java side calls the global functions below; the controls call
 * window.HtmlViewer with the argument lists of the page's own bridge.
 */
var TIMELINE = (PAGE === 'timeline');
var animTimer = null;

function $(id) { return document.getElementById(id); }

function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text !== undefined && text !== null) e.textContent = text;
    return e;
}

function button(label, cls, onclick) {
    var b = el('button', cls, label);
    b.onclick = onclick;
    return b;
}

function isHttp(u) { return typeof u === 'string' && /^https?:/i.test(u); }
function isLocal(u) { return typeof u === 'string' && (u.indexOf('file://') === 0 || u.charAt(0) === '/'); }

/* Paths come as file:// URLs, bare absolute paths or asset URLs; a broken one shows ic_user.png. */
function photoSrc(p) { return p.indexOf(':') < 0 && p.charAt(0) === '/' ? 'file://' + p : p; }

function item(it, extra) {
    var div = el('div', 'item ' + (extra ? extra + ' ' : '') + (it['class'] || ''));
    if (it.userName || it.profilePhoto) {
        var head = el('div', 'head');
        if (it.profilePhoto) {
            var img = el('img', 'avatar');
            img.onerror = function () { this.onerror = null; this.src = '../images/ic_user.png'; };
            img.src = photoSrc(it.profilePhoto);
            head.appendChild(img);
        }
        if (it.userName) {
            var name = el('span', null, it.userName);
            name.onclick = function () { HtmlViewer.ShowKeyboard(it.userName + ': '); };
            head.appendChild(name);
        }
        div.appendChild(head);
    }
    return div;
}

function InsertMessage(it) {
    var div = item(it);
    var msg = el('div', 'msg');
    // The timeline's bot texts come HTML-encoded, with /commands as HtmlViewer.ButtonValue links;
    // region chat texts come as typed.
    if (TIMELINE) msg.innerHTML = it.msg || ''; else msg.textContent = it.msg || '';
    div.appendChild(msg);
    return div;
}

function InsertImage(it) {
    var div = item(it);
    if (it.url) {
        var img = el('img', 'pic');
        img.src = it.url;
        div.appendChild(img);
    }
    var cap = el('div', 'caption');
    cap.innerHTML = it.caption || '';
    div.appendChild(cap);
    if (TIMELINE && isLocal(it.url)) {
        var ctl = el('div', 'ctl');
        ctl.appendChild(button(L.tochat, null, function () { HtmlViewer.SendChatImage(it.url, cap.textContent); }));
        div.appendChild(ctl);
    }
    return div;
}

function InsertButtons(it) {
    var div = item(it, it['class'] ? null : 'msg_bot');
    if (it.msg) div.appendChild(el('div', 'msg', it.msg));
    var ctl = el('div', 'ctl');
    var bs = it.array_buttons || [];
    for (var i = 0; i < bs.length; i++) {
        (function (b) {
            ctl.appendChild(button(b.name, null, function () {
                if (TIMELINE) HtmlViewer.ButtonValue(String(b.chat_id === undefined ? 0 : b.chat_id), b.name);
            }));
        })(bs[i]);
    }
    div.appendChild(ctl);
    return div;
}

function InsertIFrame(it) {
    var div = item(it);
    var cap = el('div', 'caption');
    cap.innerHTML = it.caption || '';
    div.appendChild(cap);
    if (it.url) {
        var f = el('iframe');
        f.style.width = it.width || '100%';
        f.style.height = (parseInt(it.height, 10) > 0 ? parseInt(it.height, 10) : 300) + 'px';
        if (TIMELINE) f.onload = function () { HtmlViewer.IFrameLoad(it.url); };
        f.src = it.url;
        div.appendChild(f);
    }
    if (TIMELINE && it.filename && isHttp(it.url)) {
        var ctl = el('div', 'ctl');
        ctl.appendChild(button(L.fav, null, function () { HtmlViewer.AddToFavorites('0', it.filename); }));
        div.appendChild(ctl);
    }
    return div;
}

function InsertAudio(it) {
    var div = item(it, 'audio');
    div.appendChild(el('div', 'title', it.caption));
    if (it.location) div.appendChild(el('div', 'loc', it.location));
    var a = el('audio');
    a.controls = true;
    a.preload = 'none';
    if (it.fileId !== undefined) a.setAttribute('data-file-id', it.fileId);
    if (it.src) a.src = it.src;
    a.onplay = function () {
        var all = document.getElementsByTagName('audio');
        for (var i = 0; i < all.length; i++) if (all[i] !== a) all[i].pause();
        if (TIMELINE) HtmlViewer.IsAudioPlaying(1);
    };
    a.onpause = a.onended = function () { if (TIMELINE) HtmlViewer.IsAudioPlaying(playing()); };
    div.appendChild(a);
    var ctl = el('div', 'ctl');
    var fn = it.filename || '', photo = it.profilePhoto || '', id = String(it.fileId);
    if (TIMELINE) {
        if (it.filename && isHttp(it.url))
            ctl.appendChild(button(L.fav, null, function () { HtmlViewer.AddToFavorites('1', fn); }));
        if (it.fileId !== undefined || (it.filename && isHttp(it.url)))
            ctl.appendChild(button(L.dl, null, function () { HtmlViewer.DownloadAudio(id, id, photo, fn); }));
        if (it.fileId !== undefined)
            ctl.appendChild(button(L.deploy, null, function () { HtmlViewer.DeployAudio(id, id, photo, fn); }));
        if (isLocal(it.src))
            ctl.appendChild(button(L.tochat, null, function () { HtmlViewer.SendChatAudio(it.src.replace('file://', ''), it.caption || ''); }));
        if (it.owner_email)
            ctl.appendChild(button(L.donate, null, function () { HtmlViewer.Donate(it.owner_email); }));
    } else {
        var uid = String(it.userId);
        var dl = button(L.dl, 'dl', function () { HtmlViewer.DownloadAudio(uid, id, it.src || '', fn, photo); });
        var dep = button(L.deploy, 'deploy', function () { HtmlViewer.DeployAudio(uid, id, a.getAttribute('src') || '', fn, photo); });
        dl.style.display = it.src ? 'none' : '';
        dep.style.display = it.src ? '' : 'none';
        ctl.appendChild(dl);
        ctl.appendChild(dep);
    }
    div.appendChild(ctl);
    return div;
}

var KINDS = { InsertImage: InsertImage, InsertButtons: InsertButtons, InsertIFrame: InsertIFrame,
              InsertAudio: InsertAudio, InsertMessage: InsertMessage };

/* Java: IDChatActivity.InsertElements sends the queued items; each is drawn by its func. */
function InsertElements(items) {
    var last = null;
    for (var i = 0; i < items.length; i++) {
        var draw = KINDS[items[i].func];
        if (!draw) continue;
        last = draw(items[i]);
        $('content').appendChild(last);
    }
    if (last) ScrollTo(last);
}

/* Scrolls step by step to the newest item; a touch on the view stops it (StopAnimate). */
function ScrollTo(node) {
    StopAnimate();
    animTimer = setInterval(function () {
        var target = node.offsetTop, y = window.pageYOffset;
        var max = document.body.scrollHeight - window.innerHeight;
        if (target > max) target = max;
        if (Math.abs(target - y) < 8) { window.scrollTo(0, target); StopAnimate(); return; }
        window.scrollTo(0, y + (target - y) / 4);
    }, 40);
}

function StopAnimate() {
    if (animTimer) clearInterval(animTimer);
    animTimer = null;
}

function CleanContent() { $('content').innerHTML = ''; }

function ShowAlert(o) {
    var a = $('alert');
    a.textContent = o.alert;
    a.style.display = 'block';
    setTimeout(function () { a.style.display = 'none'; }, 4000);
}

/* The number of audio elements playing now. */
function playing() {
    var all = document.getElementsByTagName('audio'), n = 0;
    for (var i = 0; i < all.length; i++) if (!all[i].paused) n++;
    return n;
}

function StopPlaying() {
    var all = document.getElementsByTagName('audio');
    for (var i = 0; i < all.length; i++) all[i].pause();
    if (TIMELINE) HtmlViewer.IsAudioPlaying(0);
}

function LoadingResource(o) {
    var s = $('status');
    if (s) s.textContent = o.url;
}

/* A downloaded audio file arrives: {src, fileId}. */
function UpdateAudio(o) {
    var all = document.getElementsByTagName('audio');
    for (var i = 0; i < all.length; i++) {
        if (all[i].getAttribute('data-file-id') !== String(o.fileId)) continue;
        all[i].src = o.src;
        var div = all[i].parentNode;
        var dl = div.getElementsByClassName('dl'), dep = div.getElementsByClassName('deploy');
        if (dl.length) dl[0].style.display = 'none';
        if (dep.length) dep[0].style.display = '';
    }
}

window.onload = function () {
    if (window.HtmlViewer) HtmlViewer.DocumentReady();
};
