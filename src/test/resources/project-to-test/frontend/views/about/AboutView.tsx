// A Hilla React view with placeholder content, served at about/AboutView.
export default function AboutView() {
  return (
    <div style={{ padding: '1em', textAlign: 'center' }}>
      <img alt="placeholder" width={200} />
      <h2>Nothing to see here yet</h2>
      <p>This empty view is a spot where your own UI can grow.</p>
    </div>
  );
}
