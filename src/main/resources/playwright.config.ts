import { defineConfig, devices } from '@playwright/test';

// Written by the generate goal of the UI test plugin.
export default defineConfig({
  testDir: './FRONTEND_TEST_FOLDER',
  testMatch: '**/*.spec.ts',
  use: {
    baseURL: 'BASE_URL',
  },
  projects: [
    { name: 'chromium', use: { ...devices['Desktop Chrome'] } },
  ],
  webServer: {
    command: "START_SERVER",
    url: 'BASE_URL',
    reuseExistingServer: true,
    timeout: 300000,
  },
});
