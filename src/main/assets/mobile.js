// Injected into every trusted page once it has loaded. A click on an <a download> link, such as
// the one DownloadStartListener creates, is taken over: the file is fetched with the page's
// credentials and handed to the app as base64 through SolviLixNative, which stores it under
// Downloads.
(() => {
  if (window.__solvilixDownloads) return;
  window.__solvilixDownloads = true;
  document.addEventListener('click', (event) => {
    const link = event.target.closest && event.target.closest('a[download]');
    if (!link || !link.href) return;
    event.preventDefault();
    fetch(link.href, {credentials: 'include'})
      .then((response) => {
        if (!response.ok) throw new Error('HTTP ' + response.status);
        return response.blob();
      })
      .then((blob) => new Promise((resolve, reject) => {
        const reader = new FileReader();
        reader.onload = () => resolve({blob, url: reader.result});
        reader.onerror = () => reject(reader.error);
        reader.readAsDataURL(blob);
      }))
      .then(({blob, url}) => {
        // An empty file reads as a bare "data:" with no comma, so it sends no base64 text.
        const message = {type: 'download', mime: blob.type || 'application/octet-stream',
          base64: url.includes(',') ? url.slice(url.indexOf(',') + 1) : ''};
        const name = link.getAttribute('download');
        if (name) message.name = name;
        SolviLixNative.postMessage(JSON.stringify(message));
      })
      .catch(() => SolviLixNative.postMessage(JSON.stringify({type: 'error'})));
  }, true);
})();
