(() => {
  let next = 1;
  const bridge = () => window.podoAndroid ? Promise.resolve(window.podoAndroid) : new Promise(resolve =>
    window.addEventListener('podo-android-ready', () => resolve(window.podoAndroid), { once: true }));
  window.podoApi = async (method, path, data) => {
    const android = await bridge();
    const payload = { id: next++, method, path };
    if (data !== undefined) payload.body = JSON.stringify(data);
    const answer = await android.request(payload);
    if (typeof answer.status !== 'number') throw new Error('无法连接服务，请稍后重试。');
    let body = null;
    try { body = answer.body ? JSON.parse(answer.body) : null; } catch (error) { body = null; }
    return { status: answer.status, ok: answer.status >= 200 && answer.status < 300, body, retryAfter: answer.retryAfter };
  };
})();
