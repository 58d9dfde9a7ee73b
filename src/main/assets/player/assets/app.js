(() => {
  const root = document.getElementById('root');
  const saveKey = id => 'podo-save:' + id;
  const h = (tag, props, ...children) => {
    const node = Object.assign(document.createElement(tag), props || {});
    node.append(...children.filter(child => child != null));
    return node;
  };
  const android = action => window.podoAndroid ? action(window.podoAndroid)
    : window.addEventListener('podo-android-ready', () => action(window.podoAndroid), { once: true });
  const problem = answer => (answer.body && answer.body.error && answer.body.error.message) || '请求失败（' + answer.status + '）。';
  const message = h('p', { className: 'message' });
  const say = text => { message.textContent = text; };

  function saves() {
    const result = {};
    for (let index = 0; index < localStorage.length; index++) {
      const key = localStorage.key(index);
      if (key.startsWith('podo-save:')) result[key.slice(10)] = Number(localStorage.getItem(key)) || 0;
    }
    return result;
  }

  function importBackup(input) {
    const file = input.files[0];
    if (!file) return;
    file.text().then(text => {
      const backup = JSON.parse(text);
      if (backup.format !== 'gamebox-remake-json-backup-1' && backup.kind !== 'gamebox-save-backup') throw new Error();
      const entries = Object.entries(backup.saves || {});
      entries.forEach(([id, progress]) => localStorage.setItem(saveKey(id), String(Number(progress) || 0)));
      say('已导入 ' + entries.length + ' 个存档。');
    }).catch(() => say('这不是游戏存档备份文件。'));
    input.value = '';
  }

  function play(game) {
    android(bridge => bridge.play(true));
    let progress = Number(localStorage.getItem(saveKey(game.id))) || 0;
    const count = h('p', { textContent: '进度：' + progress });
    const menu = h('div', { className: 'menu', hidden: true },
      h('button', { textContent: '退出游戏', onclick: () => leave() }),
      h('button', { className: 'quiet', textContent: '隐藏圆球', onclick: () => { ball.hidden = true; menu.hidden = true; } }));
    const ball = h('button', { className: 'ball', textContent: '菜单', onclick: () => { menu.hidden = !menu.hidden; } });
    const restore = () => { ball.hidden = false; };
    const screen = h('div', { className: 'screen' }, h('h2', { textContent: game.name }), count,
      h('button', { textContent: '继续游戏', onclick: () => {
        localStorage.setItem(saveKey(game.id), String(++progress));
        count.textContent = '进度：' + progress;
      } }), ball, menu);
    const leave = () => {
      window.removeEventListener('podo-online-restore-ball', restore);
      screen.remove();
      android(bridge => bridge.play(false));
    };
    window.addEventListener('podo-online-restore-ball', restore);
    document.body.append(screen);
  }

  function detail(game) {
    const dialog = h('dialog', { className: 'podo-android-game-detail' }, h('h2', { textContent: game.name }),
      h('p', { textContent: game.summary }),
      h('p', { textContent: '存档进度：' + (Number(localStorage.getItem(saveKey(game.id))) || 0) }),
      h('button', { textContent: '开始游戏', onclick: () => { dialog.close(); play(game); } }),
      h('button', { className: 'quiet', textContent: '关闭', onclick: () => dialog.close() }));
    dialog.addEventListener('close', () => dialog.remove());
    document.body.append(dialog);
    dialog.showModal();
  }

  function lobby() {
    const list = h('div', null, h('p', { textContent: '正在加载游戏…' }));
    const picker = h('input', { type: 'file', accept: 'application/json', hidden: true, onchange: () => importBackup(picker) });
    root.replaceChildren(h('h1', { textContent: 'PODO 游戏大厅' }),
      h('a', { className: 'link', href: '/account/', textContent: '账户' }),
      h('button', { className: 'quiet', textContent: '导出存档', onclick: () => android(bridge => bridge.backup(JSON.stringify(
        { format: 'gamebox-remake-json-backup-1', exportedAt: new Date().toISOString(), saves: saves() }))) }),
      h('button', { className: 'quiet', textContent: '导入存档', onclick: () => picker.click() }),
      h('button', { className: 'quiet', textContent: '检查更新', onclick: () => android(bridge => bridge.appUpdate()) }),
      picker, message, list);
    window.podoApi('GET', '/api/v1/games').then(answer => {
      if (!answer.ok) throw new Error(problem(answer));
      list.replaceChildren(...answer.body.games.map(game => h('div', { className: 'game', onclick: () => detail(game) },
        h('h3', { textContent: game.name }), h('p', { textContent: game.summary }))));
    }).catch(error => list.replaceChildren(h('p', { className: 'message', textContent: error.message })));
  }

  function imagePicker(label, accept) {
    const preview = h('img', { hidden: true, alt: label });
    const input = h('input', { type: 'file', accept, onchange: () => {
      if (!input.files[0]) return;
      preview.src = URL.createObjectURL(input.files[0]);
      preview.hidden = false;
    } });
    return h('div', null, h('p', { textContent: label }), input, preview);
  }

  function account() {
    const body = h('div', null, h('p', { textContent: '正在读取账户…' }));
    root.replaceChildren(h('h1', { textContent: '账户' }), h('a', { className: 'link', href: '/app-client/', textContent: '返回大厅' }),
      message, body,
      imagePicker('头像', 'image/png,image/jpeg,image/webp'),
      h('a', { className: 'link', href: 'https://afdian.com/item/AFDIAN_ITEM_ID', textContent: '赞助我们' }),
      h('a', { className: 'link', href: '/account/support/', textContent: '反馈与支持' }));
    const show = answer => {
      if (answer.status === 200) {
        body.replaceChildren(h('p', { textContent: '已登录：' + answer.body.player.name }),
          h('button', { textContent: '退出登录', onclick: () => window.podoApi('DELETE', '/api/v1/auth/session')
            .then(result => result.ok ? (say(''), window.podoApi('GET', '/api/v1/auth/session').then(show)) : say(problem(result)))
            .catch(error => say(error.message)) }));
        return;
      }
      if (answer.status !== 401) say(problem(answer));
      const name = h('input', { type: 'text', placeholder: '名字' });
      const password = h('input', { type: 'password', placeholder: '密码' });
      const remember = h('input', { type: 'checkbox' });
      body.replaceChildren(name, password, h('label', null, remember, '记住我'), h('br'),
        h('button', { textContent: '登录', onclick: () => {
          if (!name.value.trim() || !password.value) return say('请填写名字和密码。');
          window.podoApi('POST', '/api/v1/auth/session', { name: name.value.trim(), password: password.value, remember: remember.checked })
            .then(result => { if (result.ok) say(''); else return say(problem(result)); return show(result); })
            .catch(error => say(error.message));
        } }));
    };
    window.podoApi('GET', '/api/v1/auth/session').then(show).catch(error => say(error.message));
  }

  function support() {
    root.replaceChildren(h('h1', { textContent: '反馈与支持' }), h('a', { className: 'link', href: '/account/', textContent: '返回账户' }),
      h('p', { textContent: '遇到问题时，请附上一张截图。' }), imagePicker('截图', 'image/png,image/jpeg'));
  }

  const path = location.pathname.replace(/\/?$/, '/');
  if (path === '/account/support/') support();
  else if (path.startsWith('/account/')) account();
  else lobby();
})();
