(() => {
  const nonce = __GAMEBOX_NONCE__;
  const accept = event => {
    if (event.data !== nonce || !event.ports || event.ports.length !== 1) return;
    window.removeEventListener('message', accept);
    const port = event.ports[0], waiting = new Map();
    const send = message => port.postMessage(JSON.stringify(message));
    port.onmessage = event => {
      let answer;
      try { answer = JSON.parse(event.data); } catch (error) { return; }
      const resolve = waiting.get(answer.id);
      if (resolve) { waiting.delete(answer.id); resolve(answer); }
    };
    window.podoAndroid = Object.freeze({
      request: payload => new Promise(resolve => {
        waiting.set(payload.id, resolve);
        send(Object.assign({}, payload, { op: 'request' }));
      }),
      cancel: id => {
        const resolve = waiting.get(id);
        if (!resolve) return;
        waiting.delete(id);
        send({ op: 'cancel-request', id });
        resolve({ id });
      },
      play: active => send({ op: 'play', active: Boolean(active) }),
      backup: text => send({ op: 'backup', text: String(text) }),
      appUpdate: () => send({ op: 'app-update' }),
    });
    window.dispatchEvent(new Event('podo-android-ready'));
  };
  window.addEventListener('message', accept);
})();
